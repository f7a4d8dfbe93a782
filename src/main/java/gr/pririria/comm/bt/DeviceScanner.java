package gr.pririria.comm.bt;

import gr.fire.util.Log;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Scans for reachable devices.
 */
public class DeviceScanner implements DiscoveryListener {

	/**
	 * How many device lookups are allowed, max.
	 */
	private int maxDevices;
	
	private final Object lock = new Object();
	//discovered device addresses or service connection URLs
	private Vector devices;
	/**
	 * Compared for exact equality with the OR of major, minor and service classes, not as a bit
	 * mask; 0 accepts every device.
	 */
	private int requiredDeviceClass = 0x810108;
	private int maxServices;
	
    /**
     * Called when a (remote) device is discovered.
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass classOfDevice) {
    	
        // Combining all three parts means a device matches only when its whole class equals the
        // required class.
        int deviceClass = classOfDevice.getMajorDeviceClass() |classOfDevice.getMinorDeviceClass() | classOfDevice.getServiceClasses();
        
        if (deviceClass == requiredDeviceClass || requiredDeviceClass == 0) {
        	devices.addElement(btDevice.getBluetoothAddress());
        	// A maxDevices of 0 means no limit. Reaching the limit ends the inquiry early.
        	if (maxDevices>0 && devices.size() >= maxDevices) {
        		try{
        			LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
        		}catch (BluetoothStateException ex){
        			Log.warn("Failed to cancel inquiry, due to riched max device number.",ex);
        		}finally{
        			// Notifying in finally wakes the caller in inquire even when cancelling the
        			// inquiry fails.
        			synchronized (lock) {
            			lock.notify();
					}
        		}
        	}
        }
    }

    /**
     * Locates available devices. Blocking call.
     * 
     * @param deviceClass the device class to match, or 0 to accept any device
     * @param maxDevices stop after this many devices, or 0 for no limit
     */
    public final Vector inquire(int deviceClass, int maxDevices) throws Exception {
		// These fields are shared by the discovery callbacks, so one scanner should run only one
		// inquiry at a time.
		this.maxDevices = maxDevices;
		requiredDeviceClass = deviceClass;
		devices = new Vector();
		
      	try {
      		LocalDevice local = LocalDevice.getLocalDevice();
      		DiscoveryAgent agent = local.getDiscoveryAgent();
              	
      		// Started under the lock, so a callback cannot notify before the wait begins.
      		synchronized (lock) {
      			agent.startInquiry(DiscoveryAgent.GIAC, this);
      			try{
      				// Waits at most 60 seconds. Completion, the device limit or a timeout all
      				// return whatever was collected so far.
      				lock.wait(60 * 1000);
      			}catch (InterruptedException ex) {
      				Log.warn("Scanner interrupted.", ex);
      			}
      		}
      	} catch (Throwable ex) {
      		Log.error("Inquiry failed", ex);
      		// Any failure, including Errors, is rethrown as an Exception carrying the original
      		// class name and message.
      		throw new Exception("Inquiry failed. " + ex.getClass().getName() + ": " + ex.getMessage());
      	}
      	return devices;
    }
	
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    
    	if (servRecord!=null){
    		for (int i = 0; i < servRecord.length; i++) {
				// Service connection URLs go into the same Vector as device addresses. The loop
				// stops once maxServices entries are held.
				devices.addElement(servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                if(maxServices > 0 && devices.size() >= maxServices){
                    break;
                }
			}
    	}
    	
        // A maxServices of 0 means no limit. Once the limit is reached, the search is cancelled
        // and the waiting caller is woken.
        if(maxServices > 0 && devices.size() >= maxServices){
    		try{
    			LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(transID);
    		}catch (BluetoothStateException ex){
    			Log.warn("Failed to cancel inquiry, due to riched max device number.",ex);
    		}finally{
    			synchronized (lock) {
        			lock.notify();
				}
    		}
    	}
    }
    
    /**
     * Called when a service search is completed.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
    	Log.info("Service search completed for transaction " + transID + " with responce code " + respCode);
        synchronized (lock) {
			lock.notify();
		}
    }

    /**
     * Called when inquiry is completed.
     */
    public void inquiryCompleted(int discType) {
    	Log.info("Inquiry completed with code " + discType);
        synchronized (lock) {
			lock.notify();
		}
    }
    
	public final String getLocalAddress() throws Exception {
		return LocalDevice.getLocalDevice().getBluetoothAddress();
	}

	public final String getLocalName() throws Exception {
		return LocalDevice.getLocalDevice().getFriendlyName();
	}
    
    
}
