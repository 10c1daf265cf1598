/* Stand-in for the platform: multi-language helpers (select expression over the _l table, text in the current language). */
package kd.bos.workflow.engine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class WfMultiLangUtils {
    /** Select expression of one multi-language column: the column of the _l table row joined for the current locale. */
    public static String getGeneralLangSQL(String entity, String mainAlias, String langAlias, String column,
            String alias, String alias2) {
        return langAlias + "." + column + " " + alias;
    }

    public static ILocaleString getMultiLangValue(String text) {
        LocaleString value = new LocaleString();
        value.setItem(RequestContext.get().getLang().toString(), text);
        return value;
    }
}
