-- Preset data of the message-center module: message types and channels (added when missing, so later changes stay).
MERGE INTO t_msg_type t USING (VALUES
    (1005601617044585001, 'message', 'message', 'mcenter'),
    (1005601617044585472, 'notice', 'message', 'mcenter'),
    (1223746113903789056, 'activity', 'message', 'mcenter'),
    (1005601617044585002, 'alarm', 'message', 'mcenter'),
    (1005601617044585003, 'warning', 'message', 'mcenter'),
    (1005601617044585004, 'task', 'task', 'mcenter')) s(fid, fnumber, fcategory, fchannels) ON t.fid = s.fid
    WHEN NOT MATCHED THEN INSERT (fid, fnumber, fcategory, fchannels) VALUES (s.fid, s.fnumber, s.fcategory, s.fchannels);
MERGE INTO t_msg_type_l (fid, flocaleid, fname) KEY(fid, flocaleid) VALUES
    (1005601617044585001, 'zh_CN', '消息'), (1005601617044585001, 'en_US', 'Message'),
    (1005601617044585472, 'zh_CN', '通知'), (1005601617044585472, 'en_US', 'Notice'),
    (1223746113903789056, 'zh_CN', '活动'), (1223746113903789056, 'en_US', 'Activity'),
    (1005601617044585002, 'zh_CN', '预警'), (1005601617044585002, 'en_US', 'Alarm'),
    (1005601617044585003, 'zh_CN', '警告'), (1005601617044585003, 'en_US', 'Warning'),
    (1005601617044585004, 'zh_CN', '待办'), (1005601617044585004, 'en_US', 'Task');
MERGE INTO t_msg_channel t USING (VALUES
    (1005601617044586001, 'mcenter', '消息中心', '1', 'kd.bos.workflow.engine.msg.handler.MCenterServiceHandler', '0'),
    (1005601617044586002, 'sms', '短信', '1', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'),
    (1005601617044586003, 'email', '邮件', '1', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'),
    (1005601617044586004, 'sysnotice', '系统通知', '1', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '0'),
    (1005601617044586005, 'kingdee_sky', '公共号', '0', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'),
    (1005601617044586006, 'yunzhijia', '移动办公', '0', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'),
    (1005601617044586007, 'weixinqy', '企业微信', '0', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'),
    (1005601617044586008, 'dingding', '钉钉', '0', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler', '1'))
    s(fid, fnumber, fname, fenable, fserviceclass, flogenable) ON t.fid = s.fid WHEN NOT MATCHED THEN
    INSERT (fid, fnumber, fname, fenable, fserviceclass, flogenable)
    VALUES (s.fid, s.fnumber, s.fname, s.fenable, s.fserviceclass, s.flogenable);
