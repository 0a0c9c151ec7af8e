package com.sytalin.mypoi.service.firebase;

import com.sytalin.mypoi.billing.ProductUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class MessageFilter {

    /**
     * Filters run in this order for each data entry; a SHOW ends the check of that entry, a BLOCK
     * the check of the whole message.
     */
    private static Filter[] filters = {
            map -> findValue(Keys.exclude_language, map, Locale.getDefault().getLanguage(),Res.BLOCK, Res.CONTINUE),
            map -> findValue(Keys.only_language, map, Locale.getDefault().getLanguage(),Res.SHOW, Res.BLOCK),
            map -> findValue(Keys.premium, map, ProductUtils.isAdsFree(),Res.SHOW, Res.BLOCK),
    };

    /**
     * Only acts when the entry key equals the enum name; each value of a ";"-separated list is
     * compared, ignoring case. For example "en; de" compared against "de" gives result.
     */
    private static Res findValue(Keys key, Map.Entry<String, String> map, Object value, Res result, Res notResult){
        if(key.toString().equals(map.getKey())){
            String val = value.toString();
            String[] vals = splitValues(map);
            if(vals.length > 0){
                for (String v : vals) {
                    if (val.equalsIgnoreCase(v)) {
                        return result;
                    }
                }
                return notResult;
            }
        }
        return Res.CONTINUE;
    }

    /**
     * Splits on ";" with any surrounding whitespace, so a null value yields an empty array and the
     * filter returns CONTINUE.
     */
    private static String[] splitValues(Map.Entry<String, String> entry) {
        if(entry.getValue() == null){
            return new String[]{};
        }
        return entry.getValue().split("\\s*;\\s*");
    }

    /**
     * Returns true (show) unless a filter blocks, including for a message with no data entries.
     */
    public static boolean filter (RemoteMessage remoteMessage){
        Map<String, String> dataSet = remoteMessage.getData();
        for(Map.Entry<String, String> entry : dataSet.entrySet()){
            for(Filter filter : filters){
                Res res = filter.check(entry);
                if(res == Res.SHOW) {
                    break;
                }
                if(res == Res.BLOCK) return false;
            }
        }
        return true;
    }

    private interface Filter {
        Res check(Map.Entry<String, String> entry);
    }

    @SuppressWarnings("unused")
    protected enum Keys {
        exclude_language,
        only_language,
        premium,
    }

    protected enum Res {
        SHOW,
        BLOCK,
        CONTINUE,
    }
}
