package hoststubs.ps;

/**
 * Shared piece of the printer and scanner stand-ins for the pr_sc_jni driver library: the one network device
 * of each on this machine, which a find reports, a probe answers and a select chooses.
 */
final class NetworkDevice {
    private final String name;
    private final String address;
    private final String kind;
    private final int notFound;
    private volatile String selected;
    private volatile boolean findCancelled;

    /** kind names the driver's events (OnPrinterFound ...); notFound is the driver's code for another address. */
    NetworkDevice(String name, String address, String kind, int notFound) {
        this.name = name;
        this.address = address;
        this.kind = kind;
        this.notFound = notFound;
    }

    boolean isSelected() {
        return selected != null;
    }

    int release() {
        selected = null;
        return 0;
    }

    /** Reports the device, unless the find is cancelled first, then the find's end, on a thread of its own. */
    int find(final Object driver) {
        findCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int found = 0;
                if (!findCancelled) {
                    found++;
                    DriverEvents.report(driver, "On" + kind + "Found", name, address);
                }
                DriverEvents.report(driver, "OnFind" + kind + "Completed", found);
            }
        }).start();
        return 0;
    }

    int cancelFind() {
        findCancelled = true;
        return 0;
    }

    int probe(String address) {
        return this.address.equals(address) ? 0 : notFound;
    }

    int select(String address) {
        if (!this.address.equals(address)) {
            return notFound;
        }
        selected = address;
        return 0;
    }
}
