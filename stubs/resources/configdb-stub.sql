-- Stand-in for the Oracle configuration database schema, run by H2 on each connection
-- (INIT=RUNSCRIPT): the tables and view that the DAO reads, and the PL/SQL packages it calls as
-- H2 schemas whose functions are aliases of configdb.stub.ConfigurationRoutines.
create table if not exists class_design(class_name varchar(100), version varchar(20), architecture varchar(20), content clob,
	primary key (class_name, version, architecture));
create table if not exists deploy_unit(deploy_unit_name varchar(100), architecture varchar(20), major_version int, minor_version int, tiny_version int,
	primary key (deploy_unit_name, architecture));
create table if not exists deploy_unit_class(deploy_unit_name varchar(100), architecture varchar(20), class_name varchar(100), version varchar(20));
create table if not exists instantiation_unit(deploy_unit_name varchar(100), server_name varchar(200), fec_name varchar(100), content clob,
	primary key (deploy_unit_name, server_name));
create table if not exists fesa_instantiation(classname varchar(100), version varchar(20), fecname varchar(100), content clob);
create view if not exists instantiation_units_v as
	select distinct i.deploy_unit_name, i.fec_name compname, i.server_name, d.major_version, d.minor_version, d.tiny_version
	from instantiation_unit i join deploy_unit d on d.deploy_unit_name = i.deploy_unit_name;

create schema if not exists fesa_class_insertion;
create alias if not exists fesa_class_insertion.insert_class_design for 'configdb.stub.ConfigurationRoutines.insertClassDesign';
create schema if not exists fesa_deployment_insertion;
create alias if not exists fesa_deployment_insertion.insert_deployment for 'configdb.stub.ConfigurationRoutines.insertDeployment';
create schema if not exists fesa_instantiation_insertion;
create alias if not exists fesa_instantiation_insertion.insert_instantiation_unit for 'configdb.stub.ConfigurationRoutines.insertInstantiationUnit';
create schema if not exists fesa_instantiation_extraction;
create alias if not exists fesa_instantiation_extraction.extract_instantiation for 'configdb.stub.ConfigurationRoutines.extractInstantiation';
create schema if not exists rdbms_to_xml;
create alias if not exists rdbms_to_xml.transfer_fesa_class for 'configdb.stub.ConfigurationRoutines.transferFesaClass';
