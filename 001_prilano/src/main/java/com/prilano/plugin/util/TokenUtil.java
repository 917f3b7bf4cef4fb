/*
 * Builds and checks short-lived login tokens: an MD5 hex digest of the username, a time rounded up
 * to a five-minute mark, jiraBaseUrl and confluenceBaseUrl. The issuing side calls getEncryptToken
 * and the receiving side calls verifyToken with the same three strings. Both must agree on clock
 * and default time zone, since the time comes from Calendar.getInstance.
 */
package com.prilano.plugin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.springframework.util.DigestUtils;

public class TokenUtil {

    /**
     * SimpleDateFormat is not thread-safe, so assToken locks this shared instance while
     * formatting.
     */
    private static final SimpleDateFormat sdfYMDHM = new SimpleDateFormat("yyyyMMddHHmm");

    public TokenUtil() {
    }

    public static String getEncryptToken(String username,String jiraBaseUrl,String confluenceBaseUrl) {
        if(Objects.isNull(username) || Objects.isNull(jiraBaseUrl) || Objects.isNull(confluenceBaseUrl)){
            // Null inputs throw here, whereas verifyToken returns false for them.
            throw new NullPointerException();
        }

        Calendar currentDate = Calendar.getInstance();
        getRoundCurrentDate(currentDate);
        return assToken(username, jiraBaseUrl, confluenceBaseUrl, currentDate);
    }

    public static boolean verifyToken(String token, String username,String jiraBaseUrl,String confluenceBaseUrl) {
        if(Objects.isNull(token) || Objects.isNull(username) || Objects.isNull(jiraBaseUrl) || Objects.isNull(confluenceBaseUrl)){
            return false;
        }

        Calendar currentDate = Calendar.getInstance();
        getRoundCurrentDate(currentDate);
        String thisAssToken = assToken(username, jiraBaseUrl, confluenceBaseUrl, currentDate);
        // A token is accepted for the current five-minute slot and for the one before it. At 10:42
        // the slot is 10:45 and the previous one is 10:40, so a token issued at 10:38 (slot 10:40)
        // still passes, and a token lives roughly five to ten minutes.
        currentDate.add(Calendar.MINUTE, -5);
        String lastAssToken = assToken(username, jiraBaseUrl, confluenceBaseUrl, currentDate);
        if(!(thisAssToken.equals(token) || lastAssToken.equals(token))){
            return false;
        }

        return true;
    }

    private static String assToken (String username, String jiraBaseUrl, String confluenceBaseUrl, Calendar currentDate) {
        String dateText;
        synchronized (sdfYMDHM) {
            dateText = sdfYMDHM.format(currentDate.getTime());
        }
        String assString = username + dateText + jiraBaseUrl + confluenceBaseUrl;
        // The bytes come from the platform default charset, so non-ASCII usernames hash alike only
        // when both sides share that charset.
        return DigestUtils.md5DigestAsHex(assString.getBytes());
    }

    private static void getRoundCurrentDate(Calendar currentDate){
        int minute = currentDate.get(Calendar.MINUTE);
        // The regex keeps the last digit of the minute. Adding 5 minus that digit when it is below
        // 5, or 10 minus it otherwise, moves the time strictly forward to the next multiple of
        // five: 42 becomes 45, 45 becomes 50 and 40 becomes 45. A minute of 58 rolls into the next
        // hour through Calendar.add.
        int gNumber = Integer.parseInt(String.valueOf(minute).replaceAll("^.*(\\d)$","$1"));
        int addNumber = getAddNumber(gNumber);

        currentDate.add(Calendar.MINUTE, addNumber);
    }

    private static int getAddNumber(int minute){
        int gNumber = Integer.parseInt(String.valueOf(minute).replaceAll("^.*(\\d)$","$1"));
        int addNumber = 0;
        if(gNumber < 5){
            addNumber = 5 - gNumber;
        }else{
            addNumber = 10 - gNumber;
        }

        return addNumber;
    }

}
