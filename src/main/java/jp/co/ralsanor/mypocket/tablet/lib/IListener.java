/*
 * Callbacks that report download progress as one number and upload progress as bytes sent, total
 * bytes and percent.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

interface IListener {

    public void onDownloadProgress(int progress);

    public void onUploadProgress(int send, int total, int percent);
}
