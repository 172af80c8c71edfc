/*
 * Groups fixed strings for push-message registration: the sender identifier, the server endpoint
 * URL, and several parameter key names plus one application-info value.
 */
package jp.co.ralsanor.mypocket.tablet.gcm;

/**
 * The class is final and holds only static final String constants. The compiler inlines these into
 * each caller, so changing a value means recompiling every class that uses it.
 */
public final class GCMConstants {

    /** 
     * 送信側IDの値 
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    /** 
     * サーバーのURL 
     */
    public static final String SERVER_URL = "https://service.example/api/push";

    /** 
     * ユーザIDのキー 
     */
    public static final String COCOA_ID_KEY = "cocoaid";

    /** 
     * 登録IDのキー 
     */
    public static final String REGISTRATION_ID_KEY = "registraitonid";

    /** 
     * appLication information 
     */
    public static final String APL_INFO_KEY = "aplinfo";

    /** 
     * appLication information value
     */
    public static final String APL_INFO_VALUE = "1";
    
    
}
