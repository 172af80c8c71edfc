/*
 * Contract for a cancellable unit of work that carries a process type, a cache-sync flag, a
 * network-state flag and a reference to its MyPocketService.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

interface IProcess {
    public boolean isCancel();

    public void cancel();

    public int getProcessType();

    public void setProcessType(int processType);

    public boolean isSyncCache();

    public void setSyncCache(boolean sync);

    public boolean isNetworkState();

    public void setNetworkState(boolean state);

    public void setService(MyPocketService service);

    public MyPocketService getService();
}
