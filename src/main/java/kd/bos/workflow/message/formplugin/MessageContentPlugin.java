/*
 * Shows one workflow message inside a form. afterCreateNewData loads the message named by the pkId
 * custom parameter and checks that the current user is one of its receivers. It then sanitizes the
 * HTML body against a tag, attribute and link whitelist and fills the Html control. When the
 * message carries a handling URL, that URL is extended with app type and message id, cached in the
 * page cache under the button key, and the button is shown; click reads it back and showContent
 * turns it into a list, bill, report or plain form show parameter. Opened pages are recorded in
 * the message center's page cache under a key built from message, user and center page id, so
 * opening the same message again activates the existing tab, and beforeClosed drops the cached
 * URL.
 */
package kd.bos.workflow.message.formplugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.message.service.util.MessageCacheUtils;
import kd.bos.workflow.message.service.util.MessageHtmlTagsWhiteList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Registered as an item click listener so the handling-link button sends its clicks to click. The
 * controls it reads are the Html control content and the button contenturl.
 */
public class MessageContentPlugin extends AbstractFormPlugin implements ItemClickListener {

	private static Log logger = LogFactory.getLog(MessageContentPlugin.class);
	private static final String CONTENT = "content";
	private static final String CONTENTSUMMARY = "content_summary";
	//消息内容处理链接
	private static final String CONTENTURL = "contenturl";
	private static final String MESSAGEENTITY = "wf_msg_message";
	private static final String DEADLETTERJOB = "wf_deadletterjob";
	private static final String TABKEY = "_submaintab_";
	private static final String FORMID = "formId";
	private static final String CAPTION = "caption";
	private static final String OPERATIONSTATUS = "operationStatus";
	private static final String VIEW = "view";
	private static final String EDIT = "edit";
	private static final String ADDNEW = "addnew";
	private static final String AUDIT = "audit";
	private static final String SUBMIT = "submit";
	private static final String OPENSTYLE = "openStyle";
	private static final String APPTYPE = "&apptype=";
	private static final String MCENTER = "mcenter";
	private static final String MSGID = "&msgId=";
	private static final String ID = "id";
	private static final String BILLFORMID = "billFormId";
	/**
	 * Used as a character budget: afterCreateNewData halves it to 524288 characters and truncates
	 * longer bodies to that length.
	 */
	private static final int CONTENTSIZELIMIT = 1024*1024;

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The button key is the same as the page cache key under which afterCreateNewData stores
		// the handling URL, so click can find it.
		Button btnUrl = getControl(CONTENTURL);
		btnUrl.addClickListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Hidden up front so every early return below leaves the button hidden; it is only made
		// visible once a usable URL has been cached.
		getView().setVisible(Boolean.FALSE, new String[] { CONTENTURL });
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		DynamicObject messageObject = null;
		Long messageId = null;
		try {
			// pkId arrives as a string. A missing or non-numeric value throws here and is logged
			// by the catch; messageObject is then still null and the method returns.
			messageId = Long.valueOf((String) customParams.get("pkId"));
			messageObject = BusinessDataServiceHelper.loadSingle(messageId, "wf_msg_message");
			if(messageObject == null) {
				getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message",
						new Object[0]));
				return;
			}
			boolean isValidateReceiver = false;
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			QFilter messageFilter = new QFilter("messageid", "=", messageId);
			QFilter receiverFilter = new QFilter("receiverid", "=", userId);
			// The body is shown only when a receiver row links this message to the current user;
			// otherwise the method returns with the content control empty and the button hidden.
			isValidateReceiver = QueryServiceHelper.exists("wf_msg_receiver", new QFilter[] { messageFilter, receiverFilter });
			if (!isValidateReceiver) {
				logger.debug(String.format("MessageContentPlugin, messageId [%s] userId[%s] isValidateReceiver is false", new Object[] { messageId, userId }));
				return;
			}
		} catch (Exception e2) {
			logger.warn(String.format("MessageContentPlugin, messageId [%s] is error: %s", new Object[] { customParams.get("pkId"), WfUtils.getExceptionStacktrace(e2) }));
		}
		
		if (null == messageObject) {
			logger.debug("MessageContentPlugin, message is null");
			return;
		}

		Html html = (Html) getView().getControl(CONTENT);
		ILocaleString contentStr = messageObject.getLocaleString(CONTENT);
		// Empty string is the default, so messageContent is never null past this point.
		String messageContent = getMessageContent(contentStr, "");
		if (!WfUtils.isEmpty(messageContent)) {
			// 如果消息内容不为空,限制消息内容展示的长度
			int contentSizeLimit = CONTENTSIZELIMIT / 2;
			if (messageContent.length() > contentSizeLimit) {
				messageContent = messageContent.substring(0, contentSizeLimit);
			}
		}
		else {
			// 如果消息内容为空，读取概要内容
			ILocaleString contentSummary = messageObject.getLocaleString(CONTENTSUMMARY);
			if (WfUtils.isNotEmpty(contentSummary)) {
				messageContent = contentSummary.toString();
			}
		}

		// 租户系统通知追加链接
		if (1223746113903789056L == messageObject.getLong("type")) {
			String config = messageObject.getString("config");
			@SuppressWarnings("unchecked")
			Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
			if (!configMap.isEmpty() && StringUtils.isNotBlank(configMap.get("systemNotice"))) {
				@SuppressWarnings("unchecked")
				Map<String, Object> systemNotice = (Map<String, Object>) configMap.get("systemNotice");
				if (StringUtils.isNotBlank(systemNotice.get("url"))) {
					String url = (String) systemNotice.get("url");
					// The link is appended before sanitizing, so its URL passes through the same
					// href whitelist check as any other link in the body.
					messageContent = new StringBuilder(messageContent).append("<a href='")
							.append(url)
							.append("' target='_blank'>")
							.append(ResManager.loadKDString("查看详情", "MessageContentPlugin_2", "bos-wf-message", new Object[0]))
							.append("</a>")
							.toString();
				}
			}
		}
		
		// Yields the body with non-whitelisted hrefs removed, or only its plain text when any tag
		// or attribute is disallowed or parsing fails.
		String content = filterMessageContent(messageContent);
		
		//非表格内容将换行转换为<br/>
		if (!content.contains("</table>")) {
			Pattern pattern = Pattern.compile("(\r\n|\n)");
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {
				content = matcher.replaceAll("<br/>");
			}
		}
		html.setConent(content);
		String contentUrl = messageObject.getString("contenturl");
		StringBuilder newContentUrl;
		if (StringUtils.isNotEmpty(contentUrl)) {
			newContentUrl = new StringBuilder(contentUrl);
			// Example: a stored URL ending in ?formId=wf_approvalbill&pkId=9 becomes
			// ...&pkId=9&apptype=mcenter&msgId= followed by the message id. The appended
			// parameters also reach showContent through parseUrlParams.
			contentUrl = newContentUrl.append("&apptype=")
					.append("mcenter")
					.append("&msgId=")
					.append(messageObject.getLong("id"))
					.toString();
			Map<String, Object> paramMap = WfUtils.parseUrlParams(contentUrl);
			String formId = (String) paramMap.get("formId");
			// Dead-letter job links are offered only while the referenced job row still exists.
			// pkId must be numeric here, or parseLong throws out of the method with the button
			// still hidden from the first step.
			if (formId != null && "wf_deadletterjob".equalsIgnoreCase(formId)) {
				Long deadletterJobId = Long.parseLong((String) paramMap.get("pkId"));
				boolean deadLetterJobIsExist = QueryServiceHelper.exists("wf_deadletterjob", deadletterJobId.longValue());
				if (deadLetterJobIsExist) {
					getPageCache().put(CONTENTURL, contentUrl);
					getView().setVisible(Boolean.TRUE, new String[] { CONTENTURL });
				}
				else {
					getView().setVisible(Boolean.FALSE, new String[] { CONTENTURL });
				}

			}
			else {
				// Any other form id is cached and shown without an existence check; click checks
				// the message itself again.
				getPageCache().put(CONTENTURL, contentUrl);
				getView().setVisible(Boolean.TRUE, new String[] { CONTENTURL });
			}
		}
		else {
			getView().setVisible(Boolean.FALSE, new String[] { CONTENTURL });
		}

	}

	

	private String filterMessageContent(String content) {
		String htmlContent = this.isNeedSanitizeHtml(content);
		// Blank means the sanitizer returned null or the content itself was blank. In either case
		// Jsoup's text() keeps only the text nodes, so all markup is dropped.
		if (StringUtils.isBlank(htmlContent)) {
			htmlContent = Jsoup.parse(content).text();
		}
		
		return htmlContent;
	}
	
	/**
	 * Returns the content unchanged when it lacks either angle bracket. Returns null when a tag is
	 * not a whitelist key, when an attribute other than style is not contained in that tag's
	 * whitelist string, or when any attribute name starts with on; the style exemption does not
	 * cover the on check. Links failing isURLWhiteList are not rejected, but their href text is
	 * removed from the returned string.
	 */
	private String isNeedSanitizeHtml(String content) {
		Map<String, String> htmlTagsWhiteList = MessageHtmlTagsWhiteList.getWhitelist();
		String htmlContent = content;
		
		try {
			// 如果没有html标签，不进行过滤
			if (content.contains("<") && content.contains(">")) {
				Document doc = Jsoup.parse(content);
				// 解析所有元素
				Elements elems = doc.getAllElements();
				
				for(int i = 0; i < elems.size(); ++i) {
					String tagName = elems.get(i).tagName();
					
					// Jsoup wraps any fragment in #root, html, head and body, so these are skipped
					// instead of being required in the whitelist.
					if (!"#root".equals(tagName) && !"html".equals(tagName) && !"head".equals(tagName) && !"body".equals(tagName) && StringUtils.isNotBlank(tagName)) {
						// 检查元素名称是否属于过滤范围
						if (!htmlTagsWhiteList.containsKey(tagName)) {
							return null;
						}
						
						String tagProperty = htmlTagsWhiteList.get(tagName);
						Attributes attributes = elems.get(i).attributes();
						// 获取HTML元素的所有属性
						List<Attribute> attributeList = attributes.asList();
						
						// Iterating backwards does not change the outcome: a disallowed attribute
						// returns null wherever it sits in the list.
						for(int j = attributeList.size() - 1; j >= 0; --j) {
							Attribute attribute = attributeList.get(j);
							// 检查属性是否属于该元素允许的范围
							if (!tagProperty.contains(attribute.getKey()) && !StringUtils.equals(attribute.getKey(), "style")) {
								return null;
							}
							// a 元素
							if ("href".equals(attribute.getKey()) && "a".equals(tagName)) {
								// 检查URL是否属于白名单设置
								if (!this.isURLWhiteList(attribute.getValue())) {
									logger.info("nodisable url is : " + attribute.getValue());
									// 移除不在白名单中的链接，链接按字面匹配
									String value = attribute.getValue();
									// Quoting makes the URL match literally, so characters such as
									// ? or . in it do not act as regex operators.
									value = Pattern.quote(value);
									Pattern pattern = Pattern.compile("href=" + "(\\s*)" + "(\"|')?" + value + "(\\s*)" + "(\"|')?", 2);
									Matcher matcher = pattern.matcher(htmlContent);
									htmlContent = matcher.replaceAll("");
								}
							}
							if (attribute.getKey().startsWith("on")) {
								return null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A parse failure also yields null, so filterMessageContent falls back to plain text.
			htmlContent = null;
			logger.info("MessageContestPlugin -- isNeedSanitizeHtml : parse messagecontent is fail :" + e.getMessage());
		}
		
		return htmlContent;
	}
	
	private boolean isURLWhiteList(String url) {
		if (StringUtils.isNotBlank(url)) {
			String whiteList = MessageSystemParamterUtils.getLinkWhiteList();
			logger.info("whiteList is :" + whiteList + "url is" + url);
			String[] linkArr = whiteList.split(",");
			
			for(int i = 0; i < linkArr.length; ++i) {
				// 空白项不匹配；前缀相同还须主机相同，其他主机不能借同一前缀通过
				String link = linkArr[i];
				if (StringUtils.isNotBlank(link) && url.startsWith(link) && Objects.equals(getHost(link), getHost(url))) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Null when the trimmed string is not a valid URI or has no host part, as with a relative
	 * path.
	 */
	private static String getHost(String url) {
		try {
			return new URI(url.trim()).getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}
	
	public void beforeClosed(BeforeClosedEvent e) {
		// 关闭时移除缓存的消息处理链接
		IPageCache pageCache = getPageCache();
		pageCache.remove(CONTENTURL);
	}

	/**
	 * Only the contenturl button is handled. The message is checked again because it may have been
	 * deleted after the form opened. The URL used is the one cached by afterCreateNewData, not
	 * re-read from the message.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), CONTENTURL)) {
			Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
			Long messageId = Long.parseLong((String) map.get("pkId"));
			boolean exists = QueryServiceHelper.exists("wf_msg_message", messageId.longValue());
			if (!exists) {
				getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message", new Object[0]));
				return;
			}
			
			this.showContentPage(messageId.longValue(), getPageCache().get(CONTENTURL));
		}
	}
	
	private void showContentPage(long messageId, String url) {
    	// Type 1 tells showContent that this view sits inside the message list view.
    	showContent(this.getView(), messageId,url, 1);
    }
	
    /**
     * type selects the message list view: 1 means the parent of view, 2 means view itself, and any
     * other value returns without opening anything. The message center is the list's parent; when
     * it is present, opened pages go into its tab area and are recorded in its page cache, and
     * when it is absent the page opens non-modal from view. msg.needCheckRightAppId set to the
     * string true makes most opened pages carry an app id for permission checks instead of being
     * granted rights outright.
     */
    public void showContent(IFormView view,long messageId, String url, int type) {
        boolean needCheckRightAppId = false;
        Object val = WfConfigurationUtil.getConfigCenterVal("msg.needCheckRightAppId");
        if (val != null && "true".equals(val)) {
            needCheckRightAppId = true;
        }

        IFormView messageListView = null;
        if (type == 1) {
            messageListView = view.getParentView();
        }else if(type == 2){
            messageListView = view;
        }
        if (messageListView == null) {
            return;
        }
        IFormView messageCenterView = messageListView.getParentView();
        // If this message already has a live tab for the current user in this message center, that
        // tab is activated and nothing new is opened.
        if (messageCenterView != null && hasCurrentPageTab(view, messageCenterView, messageId)) {
            return;
        }
        FormShowParameter viewParameter = null;
        Map<String, Object> paramMap = WfUtils.parseUrlParams(url);
        // Added to every parameter map; each show parameter below receives the map as its custom
        // params.
        paramMap.put("isIgnoreLicense", Boolean.TRUE);
        String formId = (String) paramMap.get(FORMID);
        if(WfUtils.isEmpty(formId)) {
            messageListView.showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message",
                    new Object[0]));
            return;
        }
        // openStyle=modal in any letter case opens a modal, any other value or none gives a new
        // tab page, and tile menu mode overrides both.
        ShowType openStyle = ShowType.NewTabPage;
        if (paramMap.get("openStyle") != null) {
            String os = (String) paramMap.get("openStyle");
            if(os.equalsIgnoreCase("modal")){
                openStyle = ShowType.Modal;
            }else{
                openStyle = ShowType.NewTabPage;
            }
        }


        // 平铺菜单模式下在主导航新页签打开
        if (WfUtils.isTileMenuModel()) {
            openStyle = ShowType.MainNewTabPage;
        }

        String entityId = null;
        String billFormId = "";

        // formId为bos_list时，billFormId为要打开的单据formId
        if ("bos_list".equals(formId) && StringUtils.isNotBlank(paramMap.get(BILLFORMID))) {
            billFormId = (String) paramMap.get(BILLFORMID);
            entityId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
        } else {
            entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        }

        MainEntityType entityType = null;
        if (WfUtils.isNotEmpty(entityId)) {
            entityType = EntityMetadataCache.getDataEntityType(entityId);
        }
        Object showParameter = null;

        // The entity type picks the parameter type: bill entities open as a list when type=list
        // and as a single bill otherwise. Non-bill forms open as a report when type=report and as
        // a plain form otherwise, and a null entity type also falls to those two branches.
        if (entityType instanceof BillEntityType) {
            // 单据以列表形式打开

            if (paramMap.containsKey("type") && "list".equals(paramMap.get("type"))) {
                ListShowParameter parameter = new ListShowParameter();
                // getPageId records the new page id under this message's key before the form is
                // shown, and that entry is what hasCurrentPageTab finds later.
                parameter.setPageId(getPageId(messageCenterView, messageId, type));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);

                // 设置页签名
                if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }

                // 设置列表和单据formId
                billFormId = StringUtils.isNotBlank(billFormId) ? billFormId : (String) paramMap.get("formId");
                parameter.setBillFormId(billFormId);

                // list_formId, when given, replaces the default list form bos_list.
                String listFormId = StringUtils.isBlank(paramMap.get("list_formId")) ? "bos_list"
                        : (String) paramMap.get("list_formId");

                parameter.setFormId(listFormId);

                if (needCheckRightAppId) {
                    parameter.setCustomParam("checkRightAppId", this.getEntityAppId(billFormId));
                } else {
                    parameter.setHasRight(Boolean.TRUE);
                }

                showParameter = parameter;

            } else {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPageId(getPageId(messageCenterView, messageId, type));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);
                if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }
                parameter.setFormId(formId);
                parameter.setPkId((String) paramMap.get("pkId"));
                if (needCheckRightAppId) {
                    parameter.setCustomParam("checkRightAppId", this.getEntityAppId(formId));
                } else {
                    parameter.setHasRight(Boolean.TRUE);
                }
                // An unknown or absent operationStatus leaves the bill parameter's default status.
                // addnew also clears pkId, so a new bill is created instead of loading the linked
                // one.
                Object operationStatus = paramMap.get(OPERATIONSTATUS);
                if (VIEW.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.VIEW);
                } else if (EDIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.EDIT);
                } else if (ADDNEW.equals(operationStatus)) {
                    parameter.setPkId(null);
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                } else if (AUDIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.AUDIT);
                } else if (SUBMIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.SUBMIT);
                }
                showParameter = parameter;
            }

        } else if (paramMap.containsKey("type") && "report".equals(paramMap.get("type"))) {
            // 以报表形式打开
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setPageId(getPageId(messageCenterView, messageId, type));
            parameter.getOpenStyle().setTargetKey(TABKEY);
            parameter.getOpenStyle().setShowType(openStyle);
            parameter.setCustomParams(paramMap);
            if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                parameter.setCaption((String) paramMap.get(CAPTION));
            }
            parameter.setFormId(formId);
            if (needCheckRightAppId) {
                parameter.setCustomParam("checkRightAppId", this.getEntityAppId(formId));
            } else {
                parameter.setHasRight(Boolean.TRUE);
            }
            showParameter = parameter;
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setPageId(getPageId(messageCenterView, messageId, type));
            parameter.getOpenStyle().setTargetKey(TABKEY);
            parameter.getOpenStyle().setShowType(openStyle);
            parameter.setCustomParams(paramMap);
            if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                parameter.setCaption((String) paramMap.get(CAPTION));
            }
            // botp_convertop links are shown through the approval page form in view-only mode, and
            // setArchiveRoute4WF then sees that approval form id.
            if("botp_convertop".equals(formId)) {
                parameter.setFormId("wf_approvalpage_bac");
                parameter.setCustomParam("onlyView", Boolean.TRUE);
            }else {
                parameter.setFormId(formId);
                if (needCheckRightAppId) {
                    parameter.setCustomParam("checkRightAppId", this.getEntityAppId(formId));
                }
            }
            // Must run after setFormId, because it decides based on the form id already set on the
            // parameter.
            setArchiveRoute4WF(parameter);
            Object operationStatus = paramMap.get(OPERATIONSTATUS);
            if (VIEW.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.VIEW);
            } else if (EDIT.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.EDIT);
            } else if (ADDNEW.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.ADDNEW);
            }

            // The plain form branch is granted rights even when an app id for permission checks
            // was set above.
            parameter.setHasRight(Boolean.TRUE);
            showParameter = parameter;
        }

        // With a message center the form is shown there and sendFormAction passes the pending
        // actions to the center's view; without one the page opens non-modal from the current
        // view.
        if (null != messageCenterView) {
            messageCenterView.showForm((FormShowParameter) showParameter);
            view.sendFormAction(messageCenterView);
        } else {
            ((FormShowParameter) showParameter).getOpenStyle().setShowType(ShowType.NonModal);
            view.showForm((FormShowParameter) showParameter);
        }
    }
	
	/**
     * 设置最终要打开的流程数据所在的归档路由信息
     * @param parameter 要打开的表单参数
     */
    private void setArchiveRoute4WF(FormShowParameter parameter) {
    	String formId = parameter.getFormId();
    	// Only these approval form ids with a pkId are routed. pkId is used as the process
    	// business key to look up archive routing for wf_hiprocinst.
    	if(parameter.getCustomParam("pkId") != null 
    			&& ("wf_approvalpage_bac".equals(formId) || "wf_approvalpageview_bac".equals(formId) || "wf_approvalbill".equals(formId) 
    			 || "wf_approvalbill_view".equals(formId) || "wf_approvalpageud_flofull".equals(formId) || "wf_approvalpageud_tifull".equals(formId))) {//审批页面
    		String businessKey = (String) parameter.getCustomParam("pkId");
        	ArchiveService archiveService = ArchiveService.create();
        	ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
    		String archiveRouteKey = archiveService.injectArchiveRouteInfo("wf_hiprocinst", condition);
    		// Route info is added only when the lookup returns a key other than the workflow and
    		// WFS route keys. The page then receives routeKey set to the WFS key plus the
    		// looked-up archiveRouteKey.
    		if(WfUtils.isNotEmpty(archiveRouteKey) 
    				&&!DBRoute.workflow.getRouteKey().equalsIgnoreCase(archiveRouteKey)
    				&& !WfUtils.WFS.getRouteKey().equalsIgnoreCase(archiveRouteKey)) {
    			parameter.setCustomParam("routeKey", WfUtils.WFS.getRouteKey());
    			parameter.setCustomParam("archiveRouteKey", archiveRouteKey);
    		}
    	}
    	
    }

	/**
	 * Prefers the value for the current locale and falls back to the string form of the whole
	 * locale string. When contentStr is empty, the passed default is returned unchanged.
	 */
	private String getMessageContent(ILocaleString contentStr, String messageContent) {
		if (WfUtils.isNotEmpty(contentStr)) {
			messageContent = contentStr.getLocaleValue();
			if (WfUtils.isEmpty(messageContent)) {
				messageContent = contentStr.toString();
			}
		}

		return messageContent;
	}


	/**
	 * Always returns false regardless of its arguments.
	 */
	@Deprecated
    public static boolean hasCurrentPageTab(IFormView view, long messageId, int type) {
    	return false;
    }

	/**
	 * Looks up the page id stored by getPageId under this message's key. A stale id whose view no
	 * longer exists gives false, so a new page is opened and its put in getPageId overwrites the
	 * old entry.
	 */
	private static boolean hasCurrentPageTab(IFormView view,IFormView messageCenterView, long messageId) {

	       IPageCache messageCenterPageCache = messageCenterView.getService(IPageCache.class);
	       String pageKey = getPageKey(messageCenterView, messageId);
	       String pageId = messageCenterPageCache.get(pageKey);
	       if (WfUtils.isNotEmpty(pageId)) {
	           IFormView targetTabFormView = messageCenterView.getViewNoPlugin(pageId);
	           if (targetTabFormView != null) {
	               targetTabFormView.activate();
	               view.sendFormAction(targetTabFormView);
	               return true;
	           }
	       }
	       return false;
    	
    }
	
    /**
        * 为新打开的页面生成pageId，并以消息和当前用户对应的key记入消息中心的页面缓存。
        */
       public static String getPageId(IFormView messageCenterView, long messageId, int type) {
           // A fresh random id for each open. Reopening a message with a live tab never reaches
           // this point, because showContent returns after hasCurrentPageTab succeeds.
           String pageId = UUID.randomUUID().toString();
           // 没有消息中心时不记缓存，页面以非模态打开
           if (messageCenterView != null) {
               IPageCache messageCenterPageCache = messageCenterView.getService(IPageCache.class);
               String pageKey = getPageKey(messageCenterView, messageId);
               messageCenterPageCache.put(pageKey, pageId);
           }

           return pageId;
       }

       private static String getPageKey(IFormView view, long messageId) {
           // Built from the message id, the current user id and the message center's page id, so
           // another user or another center page gets a separate entry for the same message.
           return messageId + RequestContext.get().getUserId() + view.getPageId();
       }

       /**
        *  获取打开表单时用于权限校验的应用ID
        */
       private static String getEntityAppId(String formId) {
           // An empty form id gives an empty string, and that empty value is what reaches the
           // checkRightAppId custom parameter.
           String ret = "";
           if (WfUtils.isEmpty(formId)) {
               return ret;
           }
           ret = MessageCacheUtils.getCheckRightAppId(formId);
           logger.debug(String.format("open formId:%s , checkrightappid is %s", new Object[] { formId, ret }));
           return ret;
       }
}
