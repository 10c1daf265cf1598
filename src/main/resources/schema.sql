-- Schema of the message-center module (H2). Flags are char(1) '1'/'0'; *_l tables hold the
-- multi-language columns, keyed by fid + flocaleid.
CREATE TABLE IF NOT EXISTS t_wf_message (fid bigint PRIMARY KEY, fnumber varchar(100), ftype bigint,
    fsender bigint, fcontenturl varchar(2000), fmobcontenturl varchar(2000), fentitynumber varchar(100),
    fbizdataid varchar(100), fsource varchar(100), ftoall char(1) DEFAULT '0', fconfig clob,
    fchannels varchar(500), foperation varchar(100), ftplscene varchar(200), fbiztype varchar(100),
    fcreatedate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_message_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent clob, ftag varchar(500), fsendername varchar(200), fcontent_summary varchar(2000),
    PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_wf_himessage (fid bigint PRIMARY KEY, fnumber varchar(100), ftype bigint,
    fsender bigint, fcontenturl varchar(2000), fmobcontenturl varchar(2000), fentitynumber varchar(100),
    fbizdataid varchar(100), fsource varchar(100), ftoall char(1) DEFAULT '0', fconfig clob,
    fchannels varchar(500), foperation varchar(100), ftplscene varchar(200), fbiztype varchar(100),
    fcreatedate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_himessage_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent clob, ftag varchar(500), fsendername varchar(200), fcontent_summary varchar(2000),
    PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_wf_msgreceiver (fid bigint PRIMARY KEY, fmessageid bigint, freceiverid bigint,
    freadstate varchar(20) DEFAULT 'unread', freadtime timestamp, ftoall char(1) DEFAULT '0', ftype bigint,
    fcreatedate timestamp, ftitle varchar(1000), fpopup char(1) DEFAULT '0', fconfig clob,
    fsource varchar(100), fterminalway varchar(50), fentitynumber varchar(100), fbizdataid varchar(100),
    fsender bigint);
CREATE TABLE IF NOT EXISTS t_wf_msgreceiver_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent_summary varchar(2000), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_wf_himsgreceiver (fid bigint PRIMARY KEY, fmessageid bigint, freceiverid bigint,
    freadstate varchar(20) DEFAULT 'unread', freadtime timestamp, ftoall char(1) DEFAULT '0', ftype bigint,
    fcreatedate timestamp, ftitle varchar(1000), fpopup char(1) DEFAULT '0', fconfig clob,
    fsource varchar(100), fterminalway varchar(50), fentitynumber varchar(100), fbizdataid varchar(100),
    fsender bigint);
CREATE TABLE IF NOT EXISTS t_wf_himsgreceiver_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent_summary varchar(2000), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_msg_type (fid bigint PRIMARY KEY, fnumber varchar(100), fcategory varchar(50),
    fchannels varchar(500));
CREATE TABLE IF NOT EXISTS t_msg_type_l (fid bigint, flocaleid varchar(20), fname varchar(200),
    PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_msg_channel (fid bigint PRIMARY KEY, fnumber varchar(100), fname varchar(200),
    fenable char(1) DEFAULT '0', fserviceclass varchar(500), flogenable char(1) DEFAULT '0',
    fclientid varchar(200), fclientsecret varchar(200), fmobileappconfig clob, fagentid varchar(200),
    fconfig clob);
CREATE TABLE IF NOT EXISTS t_msg_template (fid bigint PRIMARY KEY, fnumber varchar(100), fmsgtype varchar(100),
    fmsgchannel varchar(100), fmsgscene varchar(500), fmsgentity varchar(100));
CREATE TABLE IF NOT EXISTS t_msg_template_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent clob, PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_msg_duplicatelog (fid bigint PRIMARY KEY, freceiver clob, fsender varchar(100),
    fduplicateid varchar(200), fduplicatedate timestamp);
CREATE TABLE IF NOT EXISTS t_msg_duplicatelog_l (fid bigint, flocaleid varchar(20), ftitle varchar(1000),
    fcontent varchar(2000), ftag varchar(500), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_user (fid bigint PRIMARY KEY, fnumber varchar(100), fname varchar(200),
    fphone varchar(50), femail varchar(200));
-- Saved list filter schemes of the platform: per list form and user, a name, a default flag and the filter.
CREATE TABLE IF NOT EXISTS t_frm_filterscheme (fid bigint PRIMARY KEY, fformid varchar(100), fuserid bigint,
    fname varchar(200), fisdefault char(1) DEFAULT '0', ffilter clob);
CREATE TABLE IF NOT EXISTS t_wf_failmessage (fid bigint PRIMARY KEY, fmessageid bigint, fchannelmsgid bigint,
    fchannel varchar(100), fuserids clob, fstate varchar(20), fretry int DEFAULT 0,
    flogenable char(1) DEFAULT '0', ferrorinfo clob, fmessage clob, fcreatedate timestamp,
    fmodifydate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_smsinfo (fid bigint PRIMARY KEY, fsmsid bigint, fretrynumber int DEFAULT 0,
    fstate int DEFAULT 0, fcreatedate timestamp, fmodifydate timestamp, fphone varchar(50), fmessageid bigint);
CREATE TABLE IF NOT EXISTS t_wf_smsusingquantity (fid bigint PRIMARY KEY, fsmsnumber varchar(200),
    fpermitenddate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_confcenter (fid bigint PRIMARY KEY, fkey varchar(200), fvalue varchar(2000));
CREATE TABLE IF NOT EXISTS t_wf_verification (fid bigint PRIMARY KEY, fformnumber varchar(100),
    fappnumber varchar(100));
CREATE TABLE IF NOT EXISTS t_wf_deadletterjob (fid bigint PRIMARY KEY, fexceptionmsg clob, fcreatedate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_participant (fid bigint PRIMARY KEY, ftaskid bigint, fuserid bigint,
    freadtime timestamp, fcreatedate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_hiparticipant (fid bigint PRIMARY KEY, ftaskid bigint, fuserid bigint,
    freadtime timestamp, fcreatedate timestamp);
CREATE TABLE IF NOT EXISTS t_wf_task (fid bigint PRIMARY KEY, fname varchar(500), fsubject varchar(1000),
    fdescription varchar(2000), fcategory varchar(100), fstarterid bigint, fentitynumber varchar(100),
    fbusinesskey varchar(100), fbillno varchar(100), fformkey varchar(100), fmobileformkey varchar(100),
    fprocessingpage varchar(100), fprocessingmobilepage varchar(100), fendtype varchar(50),
    fstate varchar(50), fcreatedate timestamp, fenddate timestamp, fvalidateoperation clob);
-- Entity objects (base data bos_entityobject: the entity numbers a task form can pick).
CREATE TABLE IF NOT EXISTS bos_entityobject (fid bigint PRIMARY KEY, fnumber varchar(100));
-- Task engine stand-in: participant kind ('', 'transfer', 'delegate', 'circulate'), handling opinion,
-- task due date and display flag; t_msg_outbox records what non-message-center channels would send.
ALTER TABLE t_wf_participant ADD COLUMN IF NOT EXISTS ftype varchar(20) DEFAULT '';
ALTER TABLE t_wf_hiparticipant ADD COLUMN IF NOT EXISTS ftype varchar(20) DEFAULT '';
ALTER TABLE t_wf_hiparticipant ADD COLUMN IF NOT EXISTS fopinion varchar(2000);
ALTER TABLE t_wf_task ADD COLUMN IF NOT EXISTS fduedate timestamp;
ALTER TABLE t_wf_task ADD COLUMN IF NOT EXISTS fdisplay char(1) DEFAULT '1';
CREATE TABLE IF NOT EXISTS t_msg_outbox (fid bigint PRIMARY KEY, fchannel varchar(100), fmessageid bigint,
    fuserids clob, ftitle varchar(1000), fcontent clob, fcreatedate timestamp);
ALTER TABLE t_msg_outbox ADD COLUMN IF NOT EXISTS fcontenturl varchar(4000);
-- Archive route index: where archived workflow rows live, by entity + field value.
CREATE TABLE IF NOT EXISTS t_wf_archiveroute (fid bigint PRIMARY KEY, fentity varchar(100), ffield varchar(100),
    fvalue varchar(200), froutekey varchar(100));
-- Process and task history (the entities of processend / taskcomplete scene messages).
CREATE TABLE IF NOT EXISTS t_wf_hiprocinst (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_wf_hitaskinst (fid bigint PRIMARY KEY);
-- Shared cache (MsgServiceCacheHelper, DuplicateLimiter): key, value and end of life (ms since 1970).
CREATE TABLE IF NOT EXISTS t_host_cache (fkey varchar(1000) PRIMARY KEY, fvalue clob, funtil bigint);
