/*
 * Runs person and person-group requests for the service. Each public method first checks login
 * and, when logged out, returns a result with status 4 without starting any process. Otherwise it
 * creates a fresh PersonProcess, registers it with the service's ProcessManager for the duration
 * of the call, unregisters it in a finally block, and passes the result to the service's error
 * check. The two list queries may repeat the request; the single-item calls run once.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;

public class PersonTagManager implements IManager {
    // サービスクラス
    private MyPocketService mService = null;

    /**
     * コンストラクタ
     *
     */
    public PersonTagManager(){
    }

    /**
     * Serviceを設定する
     * @param service
     */
    @Override
    public void setService(MyPocketService service){
        // Every request method reads this field first, so it must be set before any of them is
        // called; onDestroy neither clears nor replaces it.
        mService = service;
    }
    /**
     * onCreate
     */
    @Override
    public void onCreate() {

    }
    /*
     * onDestroy
     */
    @Override
    public void onDestroy() {

    }

    /**
     * onReceive
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * 登録人物グループ一覧情報の取得
     * 
     * <p>
     * 登録されたグループ一覧の情報を取得する。
     * </p>
     *
     * @return        登録人物グループ一覧の情報が取得できた場合はStatusは 1:正常終了
     *
     */    
    public PersonList getPersonGroupList(){
        PersonList result = null;
        boolean retry = false;
        ProcessManager procMgr = mService.getProcessManager();

        // Logged-out case: status 4 comes back at once, no process is registered and the error
        // check is not called.
        if ( mService.isLogIn() == false ) {
            result = new PersonList();
            result.setStatus(4);
            return result;
        }

        while(true) {
            // Reset on each pass, so a Throwable from the process leaves result null; that ends
            // the loop and the method returns null.
            result = null;

            PersonProcess process = new PersonProcess();
            try{
                // Registration comes before the request and unregistration sits in finally, so the
                // process is removed from the manager even when the request throws.
                procMgr.registProcess(process);
                if ( retry ){
                    // On a repeat pass the network flag is cleared before the request; unless the
                    // request sets it back to true, the check below ends the loop after this pass.
                    process.setNetworkState(false);
                }
                result = process.getPersonGroupList();
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {
                procMgr.unregistProcess(process);
            }
            // Called even when result is null; its return value decides whether another pass runs.
            int response = mService.handleCheckResultError(result);
            // The loop repeats only when all of these hold: a non-null result, network flag true,
            // not cancelled, and the error check returning 1. Example: the first pass gets
            // response 1 with the flag true, so retry becomes true and a second pass starts with
            // the flag cleared.
            if ( result == null  || process.isNetworkState() == false || process.isCancel() ||
                 (response != 1)) {
                break;
            }
            retry = true;
        }
        
        // Only status 1 passes the list to TagManager.setPersonGroupIdToName; a null result or any
        // other status leaves TagManager untouched.
        if ( result != null && result.getStatus() == 1 ) {
            TagManager tm = TagManager.getInstance();
            tm.setPersonGroupIdToName(result.getPersonList());
        }
        return result;
    }

    /**
     * 登録人物名一覧情報の取得
     *
     * <p>
     * 登録された人物一覧の情報を取得する。
     * </p>
     *
     * @return        登録人物名一覧の情報が取得できた場合はStatusは 1:正常終了。
     *
     */    
    public PersonList getPersonList(){
        PersonList result = null;
        boolean retry = false;
        ProcessManager procMgr = mService.getProcessManager();

        // Same login check, retry loop and exit rules as getPersonGroupList; only the process call
        // and the TagManager method differ.
        if ( mService.isLogIn() == false ) {
            result = new PersonList();
            result.setStatus(4);
            return result;
        }

        while(true) {
            result = null;

            PersonProcess process = new PersonProcess();
            try{
                procMgr.registProcess(process);
                if ( retry ){
                    process.setNetworkState(false);
                }
                result = process.getPersonList();
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {
                procMgr.unregistProcess(process);
            }
            int response = mService.handleCheckResultError(result);
            if ( result == null  || process.isNetworkState() == false || process.isCancel() ||
                 (response != 1)) {
                break;
            }
            retry = true;
        }

        if ( result != null && result.getStatus() == 1 ) {
            TagManager tm = TagManager.getInstance();
            // On status 1 the list goes to setPersonTagIdToName, not to the group variant used by
            // getPersonGroupList.
            tm.setPersonTagIdToName(result.getPersonList());
        }
        return result;
    }

    /**
     * 人物グループ登録
     *
     * <p>
     * 人物グループを登録する。
     * </p>
     *
     * @param title タイトル
     * @param faceid 顔FILE ID
     * @return        人物グループが登録できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo addGroup(String title, String faceid){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( mService.isLogIn() == false ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        // Title checks run after the login check, so a logged-out call with a null or empty title
        // returns status 4 instead of throwing. When logged in, either case throws
        // NullPointerException before any process is registered.
        if( title == null ){
            throw new NullPointerException();
        }
        if( title.length() == 0 ){
            throw new NullPointerException();
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.addGroup(title, faceid);
        } catch (Throwable e) {
            // Any Throwable becomes a new PersonInfo with status 3, so a throw never yields null
            // here; a null returned by the process itself is passed through.
            result = new PersonInfo();
            result.setStatus(3);
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        // The error check's return value is ignored: one attempt, no retry.
        mService.handleCheckResultError(result);
        return result;
    }
    /**
     * 人物名登録
     *
     * <p>
     * 人物一覧に登録する。
     * </p>
     *
     * @param title タイトル
     * @param facefileid 顔FILE ID
     * @param coord 顔座標
     * @return        人物名が登録できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo addPerson(String title, String facefileid, String coord){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !mService.isLogIn() ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        // Same guards and status-3 handling as addGroup; facefileid and coord are passed on
        // without checks.
        if( title == null ){
            throw new NullPointerException();
        }
        if( title.length() == 0 ){
            throw new NullPointerException();
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.addPerson( title, facefileid, coord);
        } catch (Throwable e) {
            result = new PersonInfo();
            result.setStatus(3);
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }
    /**
     * 人物情報更新
     *
     * <p>
     * 人物一覧に登録された情報を更新する。
     * </p>
     *
     * @param id ID
     * @param title タイトル
     * @param facefileid 顔FILE ID
     * @param coord 顔座標
     * @return  人物情報が更新できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo editPerson(String id, String title, String facefileid, String coord){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !(mService.isLogIn()) ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        // Only title is checked, not id; once logged in, a null or empty title throws
        // NullPointerException.
        if( title == null ){
            throw new NullPointerException();
        }
        if( title.length() == 0 ){
            throw new NullPointerException();
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.editPerson( id, title, facefileid, coord);
        } catch (Throwable e) {
            result = new PersonInfo();
            result.setStatus(3);
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }
    /**
     * 人物グループ削除
     *
     * <p>
     * 人物グループを削除する。
     * </p>
     *
     * @param id ID
     * @return        人物グループが削除できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo deleteGroup(String id){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !(mService.isLogIn()) ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.deleteGroup(id);
        } catch (Throwable e) {
            // Unlike the add and edit methods, a Throwable here leaves result null, so both the
            // error check and the caller get null.
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }

    /**
     * 人物名削除
     *
     * <p>
     * 人物名情報を削除する。
     * </p>
     *
     * @param id ID
     * @return        人物情報が削除できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo deletePerson(String id){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !(mService.isLogIn()) ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.deletePerson(id);
        } catch (Throwable e) {
            // As in deleteGroup, a throw returns null rather than a result with a status.
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }

    /**
     * 人物グループ取得
     *
     * <p>
     * 人物グループ情報を取得する
     * </p>
     *
     * @param id ID
     * @return        人物グループが取得できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo getGroup(String id){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !(mService.isLogIn()) ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.getGroup(id);
        } catch (Throwable e) {
            // A throw leaves result null; id reaches the process unchecked.
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }

    /**
     * 人物名取得
     *
     * <p>
     * 人物名情報を取得する。
     * </p>
     *
     * @param id ID
     * @return        人物情報が取得できた場合はStatusは 1:正常終了。
     *
     */
    public PersonInfo getPerson(String id){
        PersonInfo result = null;
        
        ProcessManager procMgr = mService.getProcessManager();

        if ( !(mService.isLogIn()) ) {
            result = new PersonInfo();
            result.setStatus(4);
            return result;
        }

        PersonProcess process = new PersonProcess();
        try{
            procMgr.registProcess(process);
            result = process.getPerson(id);
        } catch (Throwable e) {
            // As in getGroup, a throw returns null rather than a result with a status.
            DebugUtil.printStackTrace(e);
        } finally {
            procMgr.unregistProcess(process);
        }
        mService.handleCheckResultError(result);
        return result;
    }

}
