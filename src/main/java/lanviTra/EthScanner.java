/*
 * Finds networked devices by sending a UDP locate request from each local IPv4 address and,
 * optionally, by browsing mDNS, then builds one device entry per port that a device reports.
 * doScan opens one socket per address plus the wildcard address and gives each socket a transmit
 * thread and a receive thread. Receive threads put replies longer than 35 bytes on packetQ, and a
 * single processing thread takes them through check_packet, decodeLocatePacket and
 * createInterfaces. Transmit threads resend on a timer or when forceScan raises locateMsgSendNow,
 * and between sends they call checkForRetiredDevices, which pings silent devices through
 * removeDevices. scannedDevices is the lock that is shared, and prevScannedDevices holds the
 * entries already published, so that repeat replies reuse them.
 */
package lanviTra;

import Quarch.CIGlobals;

import Scan.DeviceScan;
import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.quarch.qc.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import mDNS.ListenerHandler;

public class EthScanner extends DeviceScannerBase {

    /**
     * Filled only by createSocketsList and read only by sendTargetedUDPScan; the sockets that
     * doScan opens are separate. ArrayBlockingQueue.add throws IllegalStateException once the 1024
     * slots are full.
     */
    private ArrayBlockingQueue<DatagramSocket> socketList = new ArrayBlockingQueue<>(1024);
    /**
     * Size of every receive buffer and of the targeted sockets' receive buffer;
     * DatagramSocket.receive cuts a longer datagram down to this length.
     */
    private static final int udpBufferSize = 1472;
    /**
     * Sent with discoveryString.length() as its byte count, which matches getBytes() because every
     * character is ASCII; the NUL and the newline are part of the request.
     */
    final String discoveryString = "Discovery: Who is out there?\0\n";
    /**
     * Reset by every send from any transmit thread and by forceScan, so check_packet measures each
     * reply against the latest request on any interface.
     */
    private AtomicLong scanStartTime = new AtomicLong(System.currentTimeMillis());
    ConcurrentLinkedQueue<IdentifyInfo> identifyQueue = new ConcurrentLinkedQueue<>();

    /**
     * The base class gets a 300 ms scan sleep and continuous scanning; the state stays NA until
     * doScan marks it INPROGRESS.
     */
    public EthScanner(String appName){
        super("EthScanner", appName);
        setScanSleepTime(300);
        setContinuousScan(true);
        setScanState(DeviceScanState.NA);
    }
    /**
     * Destination port of both the broadcast and the targeted locate requests; the local sockets
     * bind to port 0 and get whatever ephemeral port the system picks.
     */
    private final int defaultSocketPortNumber = 30303;

    /**
     * Poll interval of the transmit wait loop, so the period check, the forced-send check and the
     * retirement check each run about every 10 ms.
     */
    static final long locateMsgSendSleepTime_mS = 10;
    /**
     * Milliseconds between timed locate requests; 0 turns timed sends off and leaves only forced
     * ones, because the wait loop tests sendPeriod > 0. getScanTimeout also returns this value as
     * the minimum retirement window.
     */
    final AtomicLong locateMsgSendPeriod = new AtomicLong(20000);
    /**
     * Set by forceScan and cleared after a successful send; it stays set when a send throws, so
     * the request is retried on the next wait cycle.
     */
    final AtomicBoolean locateMsgSendNow = new AtomicBoolean(false);
    /**
     * Set before any thread starts and cleared only when setup fails, so every later call to
     * doScan returns at once while the threads keep running.
     */
    private boolean scanning = false;

    @Override
    public String getScanTime() {
        // The send period as a decimal string, for example "20000" for the default.
        return String.valueOf(locateMsgSendPeriod.get());
    }

    @Override
    public void setScanTime(int scanTime) {
        // A negative time is clamped to 0, which stops timed sends rather than making the period
        // check always pass.
        if (scanTime < 0)
            scanTime = 0;
        locateMsgSendPeriod.set(scanTime);
    }

    /**
     * Time of the last send, used only for the "Since Last Send" figure in check_packet's log
     * line.
     */
    AtomicLong debugTimer = new AtomicLong(0);
    /**
     * Receive threads put into it and block while all 1024 slots are full; sendTargetedUDPScan
     * uses add, which throws instead. Only the processing thread takes from it.
     */
    ArrayBlockingQueue<DatagramPacket> packetQ = new ArrayBlockingQueue<>(1024);

    @Override
    protected void doScan() {
        if (scanning)
            return;

        setScanState(DeviceScanState.INPROGRESS);
        scanning = true;
        // Non-loopback, up IPv4 addresses; with two such addresses this pass opens three sockets,
        // because the wildcard address is added below.
        ArrayList<InetAddress> ipAddresses = getInet4Addresses();
        // What this pass opens and starts, closed and stopped again when its setup fails
        List<Closeable> opened = new ArrayList<>();
        List<Thread> started = new ArrayList<>();

        try {
            // The wildcard bind gives one more socket that the system routes by its own table,
            // besides the per-address ones.
            ipAddresses.add(InetAddress.getByName("0.0.0.0"));
            for (InetAddress ipAddress : ipAddresses) {
                // Port 0 lets the system pick a free local port; devices reply to that port, so
                // this socket's receive thread gets its replies.
                DatagramSocket socket = new DatagramSocket(0, ipAddress);
                opened.add(socket);
                // Broadcast must be enabled, or sending to a broadcast locate address fails.
                socket.setBroadcast(true);
                // Room for the replies of many devices that answer the same request at once
                socket.setReceiveBufferSize(64 * udpBufferSize);
                // A 100 ms timeout makes receive return regularly; the receive loop swallows the
                // SocketTimeoutException and waits again.
                socket.setSoTimeout(100);
                socket.setReuseAddress(false);

                // To the locate address: by default the limited broadcast, which routers do not
                // forward.
                DatagramPacket packet = new DatagramPacket(
                        discoveryString.getBytes(),
                        discoveryString.length(),
                        InetAddress.getByName(CIGlobals.locateBroadcastAddress),
                        defaultSocketPortNumber);

                // One JmDNS instance per bound address; it goes into opened so that a later setup
                // failure closes it. The listener is registered once here, and the transmit thread
                // lists services on each send.
                JmDNS jmdns;
                if (enable_mdns) {
                    jmdns = JmDNS.create(ipAddress);
                    opened.add(jmdns);
                    jmdns.addServiceListener("_http._tcp.local.", new ListenerHandler());
                } else {
                    jmdns = null;
                }

                /* build transmit thread */
                Thread txThread = new Thread(() ->
                {
                    try
                    {
                        // Start of the current period; it moves whenever a timed or forced send is
                        // chosen.
                        long baseTime = System.currentTimeMillis();
                        boolean sendNow = false;
                        while(true)
                        {
                            try
                            {
                                DalmeMexBase.logString("[" + System.currentTimeMillis() + "] Sending Request. Immediate request flag is " + locateMsgSendNow.get());
                                debugTimer.set(System.currentTimeMillis());
                                // Same instant as debugTimer, so the reply latency and the debug
                                // log are measured from one send time.
                                scanStartTime.set(debugTimer.get());
                                socket.send(packet);
                                if (jmdns != null && enable_mdns)
                                    mdnsScan(jmdns.list("_http._tcp.local."));
                                // Cleared only after the send succeeded; when send throws, both
                                // flags keep their values and the do-while exits after one 10 ms
                                // sleep, so a failed send is retried about 10 ms later.
                                locateMsgSendNow.set(false);
                                sendNow = false;
                            } catch (IOException e) { /* ignored */ }
                            do  //wait for new TX event
                            {
                                // An interrupt here throws InterruptedException, which ends this
                                // transmit thread through the outer catch.
                                Thread.sleep(locateMsgSendSleepTime_mS);
                                long sendPeriod = locateMsgSendPeriod.get();    //read this as late as possible

                                // Runs every wait cycle on each transmit thread; a pass that pings
                                // holds scannedDevices for up to about 1000 ms, and the other
                                // transmit threads block on that lock meanwhile.
                                checkForRetiredDevices();
                                if(locateMsgSendNow.get())    //if it's forced
                                {
                                    // Restarting the base time means the next timed send comes a
                                    // full period after this forced one.
                                    baseTime = System.currentTimeMillis();  //reset base time
                                    sendNow = true;             //and send
                                    DalmeMexBase.logString("\r\n[" + System.currentTimeMillis() + "] On Flag ");
                                }
                                // Example: with a period of 20000 and baseTime at t=0, the checks
                                // at t=10, 20 and so on fail until t reaches 20000; the send then
                                // happens and the base moves to that time.
                                if(sendPeriod > 0 && calcScanElapsedTime_mS(baseTime) >= sendPeriod)     //if the send period has elapsed
                                {
                                    baseTime = System.currentTimeMillis();      //move base time
                                    sendNow = true;         //and send
                                    DalmeMexBase.logString("\r\n[" + System.currentTimeMillis() + "] On Timer ");
                                }
                            }
                            while (!sendNow); //this continues until it's time to TX
                        }
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }, "EthLocateTx");
                txThread.start();
                started.add(txThread);

                /* build receive thread*/
                Thread rxThread = new Thread(() ->
                {
                    try
                    {
                        while (true)
                        {
                            try
                            {
                                long rxTimeBase = System.currentTimeMillis();
                                byte[] buffer = new byte[udpBufferSize];
                                DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
                                socket.receive(receivedPacket); //blocks until it gets one or times out
                                // Time spent blocked in receive, bounded by the 100 ms timeout
                                // when nothing arrives.
                                long rxTime = calcScanElapsedTime_mS(rxTimeBase);
                                DalmeMexBase.logString("\r\n[Time in RX:" + rxTime + "ms]");
                                int length = receivedPacket.getLength();
                                // Replies of 35 bytes or fewer are logged and dropped here, so the
                                // processing thread only sees longer ones.
                                if(length > 35)
                                    packetQ.put(receivedPacket);
                                else
                                    DalmeMexBase.logString("Skipping Short Packet [" + new String(receivedPacket.getData(), 0, length).trim() + "]");

                            }
                            catch (SocketTimeoutException | InterruptedException e) { /* ignored */ }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }, "EthLocateRx");
                // Not added to started; during failure cleanup this thread stops only because its
                // socket is closed.
                rxThread.start();
            }

            //start the polling thread
            Thread pollingThread = new Thread(() ->
            {
                try {
                    do {
                        // Blocks until a receive thread or sendTargetedUDPScan queues a packet.
                        DatagramPacket receivedPacket = packetQ.take();
                        long processTime = System.currentTimeMillis();
                        check_packet(receivedPacket);
                        DalmeMexBase.logString("[Process Time:" + calcScanElapsedTime_mS(processTime) + "ms]");
                    }
                    while(true);
                }
                catch(Exception e)
                {
                    //stop processing
                }
            }, "EthLocateProcess");
            pollingThread.start();

            scanning = true;
        }

        catch(Exception e)
        {
            // Reached when setup fails part way, for example when JmDNS.create throws for the
            // second address; the first address's sockets and threads are torn down along with it.
            e.printStackTrace();
            // A receive thread ends when its socket is closed
            for (Thread thread : started)
                thread.interrupt();
            for (Closeable closeable : opened) {
                try {
                    closeable.close();
                } catch (IOException closeFailed) { /* ignored */ }
            }
            // Cleared so that the next doScan call tries the whole setup again.
            scanning = false;
        }
    }

    /**
     * Queues every scanned device that has been silent longer than its window, then hands the
     * queue to removeDevices, which pings before deleting anything. The window is the larger of
     * getScanTimeout and twice the device's last reply latency.
     */
    private void checkForRetiredDevices()
    {
        synchronized (scannedDevices){ // lock the device list for the full duration
            for (LanviTra sd : this.scannedDevices) {
                final int minResponseExpieryTimeMs = getScanTimeout();

                long removeTime;

                // Example: a latency of 150 ms doubles to 300, which is below a 20000 ms timeout,
                // so the window is 20000; with a period of 0 the window would be 300 ms.
                long doublePrevTimeToLocate = sd.getLocateDataBlock().prevTimeToLocate * 2;
                if (doublePrevTimeToLocate < minResponseExpieryTimeMs)
                    removeTime = minResponseExpieryTimeMs;
                else
                    removeTime = doublePrevTimeToLocate;

                // The last scanned time is refreshed by addUniqueScannedDevice whenever a reply
                // for this device is processed.
                long timeSinceLastResponse = System.currentTimeMillis() - sd.getLastScannedTime_mS();

                if (timeSinceLastResponse > removeTime) {
                    // Only a candidate at this point; removeDevices keeps it if the ping answers.
                    removedDevices.add(sd);
                }
            }
            synchronized (removedDevices) {
                if(removedDevices.size() > 0)
                    removeDevices(removedDevices, -1);
                // Cleared so that each pass starts empty; a device that stays silent is queued
                // again on the next pass.
                removedDevices.clear();
            }
        }
    }

    /**
     * Sends a unicast locate request to one address from every socket in socketList, which stays
     * empty until createSocketsList has run. Each socket gets a sending thread and a receiving
     * thread; the receiver waits for one reply for up to that socket's 1000 ms timeout.
     */
    public void sendTargetedUDPScan(String destinationIP){
        for (DatagramSocket s : socketList) {
            //Single thread for each socket
            new Thread(() -> {
                try {
                    // Turns broadcast off on the shared socket before each unicast send.
                    s.setBroadcast(false);
                    DatagramPacket packet = new DatagramPacket(
                            discoveryString.getBytes(),
                            discoveryString.length(),
                            InetAddress.getByName(destinationIP),
                            defaultSocketPortNumber);
                    s.send(packet);
                } catch (IOException e) {
                    DalmeMexBase.logString("Error! Exception encountered while attempting to send targeted UDP packet. " + e.toString());
                }
            }, "MDNS_SEND_PACKET").start();

            //Single thread for each socket
            new Thread(() -> {
                try {
                    byte[] buffer = new byte[udpBufferSize];
                    DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
                    s.receive(receivedPacket);
                    // The reply goes to the packet queue of the scanner held by DeviceScan's
                    // instance, where that scanner's processing thread decodes it like a broadcast
                    // reply.
                    DeviceScan.getInstance().getEthScanner().getPacketQ().add(receivedPacket);
                } catch (IOException e) {
                    // A timeout arrives here as SocketTimeoutException, an IOException, so a
                    // silent address produces this log line.
                    DalmeMexBase.logString("Error! Exception encountered while attempting to send targeted UDP packet. " + e.toString());
                }
            }, "MDNS_RECEIVE_PACKET").start();
        }
    }

    /**
     * Runs on its own thread so that the transmit thread is not held up by pings. A service counts
     * only when it carries the "85" property, and it is added only when no scanned device has its
     * first host address and the ping reports it reachable.
     */
    private void mdnsScan(ServiceInfo[] serviceInfoList){
        if (enable_mdns) {
            // Find any modules over other interfaces using mDNS
            new Thread(() -> {
                DalmeMexBase.logString("mDNS Scan Started...");
                for (ServiceInfo event : serviceInfoList) {
                    boolean deviceScanned = false;
                    //We are only looking for modules
                    if (event.getPropertyString("85") != null) {
                        // Only the first host address is compared and used; getHostAddresses is
                        // indexed directly.
                        String moduleAddress = event.getHostAddresses()[0];
                        synchronized (scannedDevices){
                            for (LanviTra device : scannedDevices) {
                                //we may have already discovered it
                                if (device.getLocateDataBlock().getIpAddr().equals(moduleAddress)) {
                                    deviceScanned = true;
                                    break;
                                }
                            }
                        }
                        if (pingModule(moduleAddress) && !deviceScanned) {
                            DalmeMexBase.logString("mDNS Found Device: " + event.getPropertyString("86"));
                            //we found a module over mDNS, store the relevant info
                            LocateDataBlock locateDataBlock = new LocateDataBlock();
                            IDNInfo idnInfo = new IDNInfo();

                            setLocateBlockProperties(event, locateDataBlock);
                            setIDNInfo(event, idnInfo);
                            // May be null when the service has no "8C" property; createInterfaces
                            // then leaves the fixture info unset.
                            FixtureIdnInfo fixtureIdnInfo = createFixtureInfo(event);
                            synchronized (scannedDevices){
                                createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
                            }
                        }
                    }
                }
            }, "EthLocateMDNS").start();
        }
    }


    /**
     * Opens one non-broadcast socket per IPv4 address for sendTargetedUDPScan, each with a 1000 ms
     * receive timeout. A failure is logged and that address is skipped; each call adds sockets on
     * top of any already in the list.
     */
    public void createSocketsList() {
        List<InetAddress> ipAddresses = DeviceScan.getInstance().getEthScanner().getInet4Addresses();
        for (InetAddress ipAddress : ipAddresses) {
            try {
                DatagramSocket s = new DatagramSocket(0, ipAddress);
                s.setBroadcast(false);
                s.setReceiveBufferSize(udpBufferSize);
                s.setSoTimeout(1000);
                s.setReuseAddress(false);
                socketList.add(s);
            } catch (Exception e) {
                DalmeMexBase.logString("Error! Exception encountered while attempting to create a new socket. " + e.toString());
            }
        }
    }

    /**
     * Collects the IPv4 addresses of every interface that is up and not loopback; IPv6 addresses
     * are left out. A SocketException from listing the interfaces is rethrown unchecked.
     */
    public ArrayList<InetAddress> getInet4Addresses() {
        ArrayList<InetAddress> ipAddresses = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if(!intf.isLoopback() && intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!(inetAddress instanceof Inet6Address))
                            ipAddresses.add(inetAddress);
                    }
                }
            }
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        return ipAddresses;
    }

    public ArrayBlockingQueue<DatagramSocket> getSocketList() {
        return socketList;
    }

    public ArrayBlockingQueue<DatagramPacket> getPacketQ (){
        return packetQ;
    }

    /**
     * Called from an IdentifyInfo thread; it publishes the probed device with no fixture info,
     * under the same lock the other creation paths take.
     */
    private void processIdentifiedDevice(IdentifyInfo found){
        synchronized (scannedDevices){
            createInterfaces(found.locateDataBlock, found.idnInfo, null);
        }
    }

    @Override
    public void forceScan()
    {
        // Every scanned device is pinged and kept only when it answers; then the flag makes each
        // transmit thread send within about 10 ms.
        removeDevices(scannedDevices, -1);  //brute force delete everything manually (this will check them all subsequently, if they existed before)
        locateMsgSendNow.set(true);             //on next send cycle, do a locate tx
        setScanState(DeviceScanState.INPROGRESS);  //flag as running
        scanStartTime.set(System.currentTimeMillis());          //reset timer
    }

    /**
     * Turns one queued reply into device entries; a decode failure or a packet error leaves the
     * device lists unchanged.
     */
    private void check_packet(DatagramPacket packet)
    {
        // Trims the whole buffer for the log only; parsing uses getLength.
        String s = new String(packet.getData()).trim();
        DalmeMexBase.logString("[" + System.currentTimeMillis() + " Since Last Send:" + calcScanElapsedTime_mS(debugTimer) + "] Scan Found: " + s.length() + " bytes \r\n[" + s + "]");

        /* check for badly formed responses (must be at least 35 bytes) */
        if(packet.getLength() < 35) {
            return;
        }
        try {
            LocateDataBlock locateDataBlock = new LocateDataBlock();
            IDNInfo idnInfo = new IDNInfo();
            FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
            // Measured from the last locate request sent
            locateDataBlock.prevTimeToLocate = calcScanElapsedTime_mS();

            decodeLocatePacket(packet, locateDataBlock, idnInfo, fixtureIdnInfo);
            // createInterfaces also reads and writes prevScannedDevices, and the same lock keeps
            // it in step with the retirement and removal paths.
            synchronized (scannedDevices){
                createInterfaces(locateDataBlock, idnInfo, fixtureIdnInfo);
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    private long calcScanElapsedTime_mS(long baseTime)
    {
        return System.currentTimeMillis() - baseTime;
    }

    private long calcScanElapsedTime_mS(AtomicLong baseTime)
    {
        return calcScanElapsedTime_mS(baseTime.get());
    }

    private long calcScanElapsedTime_mS()
    {
        return calcScanElapsedTime_mS(scanStartTime);
    }


    /**
     * Serves as the lock for the scanned list in the retirement check, reply processing, the mDNS
     * scan and device removal.
     */
    private List<LanviTra> scannedDevices = new ArrayList<LanviTra>();

    /**
     * The lock covers only returning the reference; callers add to, remove from and iterate the
     * list after the lock is released.
     */
    public List<LanviTra> getPrevScannedDevices() {
        synchronized (prevScannedDevices) {
            return prevScannedDevices;
        }
    }

    private void setPrevScannedDevices(List<LanviTra> prevScannedDevices) {
        this.prevScannedDevices = prevScannedDevices;
    }

    /**
     * Entries already added to the device list; findByLocateInfo searches it so a repeat reply
     * reuses the same entry.
     */
    private List<LanviTra> prevScannedDevices = new ArrayList<LanviTra>();
    /**
     * Candidates collected by checkForRetiredDevices; also the inner lock that removeDevices takes
     * after scannedDevices.
     */
    private List<LanviTra> removedDevices = new ArrayList<LanviTra>();

    /**
     * Pings every detected device that matches an entry and is not manually identified. The pings
     * run in parallel with one pool thread per entry (at least one), each waiting up to 1000 ms.
     * Each result decides the entry its ping was made for. Holds scannedDevices, then
     * removedDevices, for the whole run.
     */
    private void removeDevices(List<LanviTra> removedDevices, long elapsedTime)
    {
        synchronized (scannedDevices) {
            synchronized (this.removedDevices) {
                // collect devices that have not responded to the ping
                List<LanviTra> toDelete = new ArrayList<>();

                // ping all devices on the list
                ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, removedDevices.size()));
                List<Future<Boolean>> futures = new ArrayList<>();
                List<LanviTra> pingedEntries = new ArrayList<>();
                for(LanviTra rCi : removedDevices) {
                    if (rCi !=null) {
                        for (DalmeMexBase dCi : getDetectedDevicesList()) {
                            LanviTra cie = ((LanviTra) dCi);
                            // Compared against the detected device list, so one entry can match
                            // more than one detected device, and each match gets its own ping.
                            if (!cie.isManualIndentify() && rCi.matches(cie)) {
                                // Submit a ping task to the executor for each device
                                cie.pendingResponseTimeout = true; // set flag to indicate a response timeout
                                Callable<Boolean> task = () -> pingModule(cie.getDalmeMexAddress());
                                futures.add(executorService.submit(task));
                                // Stored at the same index as its future, so result i decides
                                // entry i even when one entry produced several pings.
                                pingedEntries.add(rCi);
                            }
                        }
                    }
                }
                try {
                    // Collect the results of the tasks
                    for (int i = 0; i < futures.size(); i++) {
                        Future<Boolean> future = futures.get(i);
                        LanviTra cie = pingedEntries.get(i);
                        // Blocks until the ping ends; pingModule waits up to 1000 ms, so the pool
                        // finishes in about one ping's time.
                        boolean isPresent = future.get();
                        if(!isPresent) {
                            // Dropping the entry from the previous list means a later reply builds
                            // a new entry instead of reviving this one.
                            getPrevScannedDevices().removeAll(Collections.singleton(cie));
                            removeFromDeviceList(cie);
                            toDelete.add(cie);
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                } finally {
                    executorService.shutdown(); // Ensure the executor service is shut down
                }
                // Entries are taken out of scannedDevices here, after the pings and still under
                // both locks.
                for(LanviTra dCi : toDelete) // Remove devices from device list
                {
                    removeFromDeviceList(dCi);
                    scannedDevices.remove(dCi);
                    DalmeMexBase.logString("Removing Device... " + dCi.getDalmeMexAddress().toString());
                }
            }
        }
    }

    /**
     * Returns the first previously published entry that matches the locate data for the given port
     * type, or null when none does or the list is empty.
     */
    private LanviTra findByLocateInfo(List<LanviTra> prevScannedDevices,
                                                    LocateDataBlock locateDataBlock,
                                                    DalmeMexType commsType)
    {
        LanviTra retVal = null;

        for(LanviTra cie : prevScannedDevices)
        {
            if(cie.matches(locateDataBlock, commsType))
            {
                retVal = cie;
                break;
            }
        }
        return retVal;
    }

    /**
     * For each port the locate data reports (REST, TCP, telnet), reuses a matching published entry
     * or creates a new one with its I/O object, and adds it to scannedDevices. The entries
     * listNeDiff finds between scannedDevices and prevScannedDevices are then queried, published
     * and added to the device list. Callers hold the scannedDevices lock.
     */
    public void createInterfaces(LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo){
        //Do not process the module if we received a packet error
        if(locateDataBlock.packetError)
            return;

        List<LanviTra> newDevices = new ArrayList<>();
        /* create REST interface if we have discovered a rest port */
        if(locateDataBlock.hasRestPort()) {
            LanviTra fndCi = findByLocateInfo(getPrevScannedDevices(), locateDataBlock, DalmeMexType.ETHREST);
            // A reused entry keeps its I/O object; its response-timeout flag is cleared and
            // addUniqueScannedDevice refreshes its last-seen time.
            if(fndCi != null) {
                fndCi.pendingResponseTimeout = false;
                addUniqueScannedDevice(fndCi);
            }
            else{
                // Each port type gets its own entry, so a device that reports all three ports
                // gives three entries that share one locate block.
                LanviTra cie = new LanviTra(DalmeMexType.ETHREST, locateDataBlock, idnInfo, appName);
                if(fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                EthIOBase io = new Rest_IO(
                        locateDataBlock.getIpAddr(),
                        idnInfo.getPortAsInt(locateDataBlock.getRestPortStr()));
                // The port string is converted by getPortAsInt before the I/O object is built.
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie); /* will see if this is a new device based on serial number */
            }
        }
        /* create TCP interface if we have discovered a TCP port */
        if(locateDataBlock.hasTCPPort()) {
            LanviTra fndCi = findByLocateInfo(getPrevScannedDevices(), locateDataBlock, DalmeMexType.ETHTCP);
            if(fndCi != null) {
                fndCi.pendingResponseTimeout = false;
                addUniqueScannedDevice(fndCi);
            }
            else {
                LanviTra cie = new LanviTra(DalmeMexType.ETHTCP, locateDataBlock, idnInfo, appName);
                if (fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                EthIOBase io = new TCP_IO(locateDataBlock.getIpAddr(), idnInfo.getPortAsInt(locateDataBlock.getTcpPortStr()));
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie); /* will see if this is a new device based on serial number */
            }
        }
        /* create TELNET interface if we have discovered a telnet port */
        if(locateDataBlock.hasTelnetPort()) {
            LanviTra fndCi = findByLocateInfo(getPrevScannedDevices(), locateDataBlock, DalmeMexType.ETHTELNET);

            if(fndCi != null) {
                fndCi.pendingResponseTimeout = false;
                addUniqueScannedDevice(fndCi);
            }
            else {
                LanviTra cie = new LanviTra(DalmeMexType.ETHTELNET, locateDataBlock, idnInfo, appName);
                if(fixtureIdnInfo != null)
                    cie.setFixtureIdnInfo(fixtureIdnInfo);
                EthIOBase io = new Telnet_IO(
                        locateDataBlock.getIpAddr(),
                        idnInfo.getPortAsInt(locateDataBlock.getTelnetPortStr()));
                cie.setEth_IO(io);
                addUniqueScannedDevice(cie); /* will see if this is a new device based on serial number */
            }
        }
        // The choice of new entries: with nothing published yet, every scanned entry is new; with
        // nothing scanned there is nothing to publish; otherwise listNeDiff picks them.
        if(getPrevScannedDevices().isEmpty()){
            newDevices.addAll(scannedDevices);
        }
        else if(scannedDevices.isEmpty()){
            newDevices = null;
        }
        else {
            synchronized (scannedDevices){
                newDevices.addAll(LanviTra.listNeDiff(scannedDevices, getPrevScannedDevices()));
            }

        }
        //Get more information about the found module
        if(newDevices != null) {

            if(newDevices.size() > 0) {
                for (LanviTra cI : newDevices) {
                    // getInterfaceInformation runs before the entry is published, and isValid is
                    // set after that call returns.
                    getInterfaceInformation(cI);
                    cI.isValid = true;
                }
            }

        }

        // Publishing adds the entry to prevScannedDevices as well, so the next reply from the same
        // device and port reuses it rather than creating a duplicate.
        if(newDevices != null) {

            if(newDevices.size() > 0) {
                for (LanviTra cI : newDevices) {

                    if(cI.isValid) {
                        getPrevScannedDevices().add(cI);
                        addToDeviceList(cI);
                    }else{
                        scannedDevices.remove(cI);
                    }
                }
            }

        }
    }

    /**
     * Matches on port number and comms serial number together, so the same serial on another port
     * counts as a different entry. A match only has its last-seen time refreshed; otherwise the
     * given entry is stamped and appended.
     */
    public boolean addUniqueScannedDevice(LanviTra ci)
    {

        String intf = ci.getPortNumber();
        String serialNo = ci.getCommsSerialNo();

        boolean found = false;
        for (LanviTra sd : scannedDevices)
        {
            if(intf.equals(sd.getPortNumber()) && serialNo.equals(sd.getCommsSerialNo()))
            {
                found = true;
                sd.setLastScannedTime_mS(System.currentTimeMillis());
                break;
            }
        }

        if(found == true)
            return true;

        ci.setLastScannedTime_mS(System.currentTimeMillis());
        return scannedDevices.add(ci);
    }

    /**
     * Parses a tagged reply: each field is a tag byte, its value, then CR and LF. Tags 0x80 to
     * 0x8D hold text of up to 32 bytes, or 64 for 0x89, 0x8C and 0x8D; 0x02 to 0x05 go to helper
     * methods; 0x01 ends the packet. An unknown first tag makes the method skip two header lines
     * and parse the rest; a later unknown tag marks a packet error.
     */
    private void decodeLocatePacket(DatagramPacket receivedPacket, LocateDataBlock locateDataBlock, IDNInfo idnInfo, FixtureIdnInfo fixtureIdnInfo)
    {
        int legacyHeaderFieldCount = 0;

        byte[] paktBuf = receivedPacket.getData();
        int packetLen = receivedPacket.getLength();

        for (int dataCnt = 0; dataCnt < packetLen && !locateDataBlock.packetError; )
        {
            // Hex form of the tag for the debug lines, masked so that 0x80 prints as "80" rather
            // than a negative value.
            String packetId = "(0x" + Integer.toHexString(paktBuf[dataCnt] & 0xFF) + ") ";

            switch (paktBuf[dataCnt])
            {
                case (byte)0x80:
                {
                    dataCnt++;
                    // Filled with zeros, so the bytes after the copied value are NULs, which
                    // trim() removes because they are below the space character.
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            // An oversized value sets packetError, which ends the outer loop;
                            // createInterfaces then ignores the whole reply.
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setFw(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte)0x81:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp).trim();
                    idnInfo.setBootLoader(byteToStr);
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte)0x82:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setFpga_1(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte)0x83:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setSerialNo(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x84:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    locateDataBlock.setRestPortStr(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x85:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    locateDataBlock.setTcpPortStr(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x86:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setEnclosureSerialNo(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x87:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setEnclosurePosition(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x88:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setAlias(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x89:
                {
                    dataCnt++;
                    // The product string gets 64 bytes instead of the 32 most text tags use.
                    byte[] temp = new byte[64];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    idnInfo.setProdString(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x8A:
                {
                    dataCnt++;
                    byte[] temp = new byte[32];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    locateDataBlock.setTelnetPortStr(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x8C:
                {
                    dataCnt++;
                    byte[] temp = new byte[64];
                    int i = 0;

                    while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
                    {
                        if (i < temp.length)
                        {
                            temp[i++] = paktBuf[dataCnt++];
                        }
                        else
                        {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    fixtureIdnInfo.setName(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }break;

                case (byte) 0x8D:
                {
                    dataCnt++;
                    byte[] temp = new byte[64];
                    int i = 0;

                    while ((paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A)) {
                        if (i < temp.length) {
                            temp[i++] = paktBuf[dataCnt++];
                        } else {
                            locateDataBlock.packetError = true;
                            break;
                        }
                    }
                    String byteToStr = new String(temp);
                    fixtureIdnInfo.setFpga_1(byteToStr.trim());
                    DebugUtil.debugMsgln("Scan Found: " + packetId + byteToStr);
                }
                    break;


                // Ends decoding at once, so postSetup is not called for a packet that holds this
                // tag.
                case (byte)0x01:
                    return;


                case (byte)0x02:
                    // Each helper returns the index just after the value, where the CR LF check
                    // below looks next.
                    dataCnt = processMACAddress(dataCnt, paktBuf, locateDataBlock);
                    DalmeMexBase.logString("[" + System.currentTimeMillis() + "] Decoding locate response from " + locateDataBlock.getMacAddress() );
                    break;

                case (byte)0x03:
                    dataCnt = processMACType(dataCnt, paktBuf, locateDataBlock);
                    break;

                case (byte)0x04:
                    dataCnt = processHostName(dataCnt, paktBuf, locateDataBlock);
                    break;

                case (byte)0x05:
                    dataCnt = processIP4Address(dataCnt, paktBuf, locateDataBlock);
                    break;

                default:

                    // The counter starts at 0, so only the first unknown tag triggers the header
                    // skip; once both lines are found, any later unknown tag is an error.
                    if(legacyHeaderFieldCount == 0) {
                        /* Legacy packets start with two header lines; skip past them
                           from the start of the packet */
                        for (dataCnt = 0; (dataCnt < packetLen) && (legacyHeaderFieldCount < 2); dataCnt++) {
                            if (paktBuf[dataCnt] == 0x0a) {
                                legacyHeaderFieldCount++;
                            }
                        }
                        //Return from the method if both header lines can't be found
                        if (legacyHeaderFieldCount != 2) {
                            return;
                        }
                        break;
                    }
                    else{
                        locateDataBlock.packetError = true;
                        break;
                    }

            }

            //next char is CR
            if (paktBuf[dataCnt] == 0x0D)
                dataCnt++;
            //and LF
            if (paktBuf[dataCnt] == 0x0A)
                dataCnt++;

        }

        // Runs only when the loop ends through the length check or a packet error.
        idnInfo.postSetup();
    }

    private int processIP4Address(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
        byte[] temp = new byte[4];
        int i = 0;

        dataCnt++;
        for(; i < 4;)
        {
            temp[i++] = paktBuf[dataCnt++];
        }
        if (temp.length > 0)
        {
            StringBuilder sb = new StringBuilder(22);
            for (byte b : temp)
            {
                if (sb.length() > 0)
                {
                    sb.append('.');
                }
                sb.append(String.format("%d", b & 0xFF ));
            }
            locateDataBlock.setIpAddr(sb.toString());
        }
        return dataCnt;
    }

    /**
     * Copies the host name up to the CR LF terminator, at most 16 bytes; substring(0, i) drops the
     * unused zero bytes, and a longer name sets packetError and leaves the host name unset.
     */
    private int processHostName(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
        byte[] temp = new byte[16];
        int i = 0;

        dataCnt++;
        while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
        {
            if(i < temp.length){
                temp[i++] = paktBuf[dataCnt++];
            }
            else {
                locateDataBlock.packetError = true;
                break;
            }
        }
        if(!locateDataBlock.packetError) {
            String byteToStr = new String(temp);
            //Remove extra buffer bytes
            byteToStr = byteToStr.substring(0, i);
            locateDataBlock.setHostName(byteToStr);
        }
        return dataCnt;
    }

    /**
     * Read when doScan sets up each socket, on every send, and in mdnsScan. Turning it off stops
     * mDNS listing on the next send, while turning it on later adds nothing for sockets that were
     * set up without a JmDNS instance.
     */
    private boolean enable_mdns = true;

    public boolean isMdnsEnabled (){
        return enable_mdns;
    }

    public void setEnableMdns (boolean enable_mdns){
        this.enable_mdns = enable_mdns;
    }

    /**
     * Same bounded copy as the host name, storing the text of up to 16 bytes as the MAC type.
     */
    private int processMACType(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
        byte[] temp = new byte[16];
        int i = 0;
        dataCnt++;
        while ( (paktBuf[dataCnt] != 0x0D) && (paktBuf[dataCnt + 1] != 0x0A) )
        {
            if(i < temp.length){
                temp[i++] = paktBuf[dataCnt++];
            }
            else {
                locateDataBlock.packetError = true;
                break;
            }
        }
        if(!locateDataBlock.packetError) {
            String byteToStr = new String(temp);
            //Remove extra buffer bytes
            byteToStr = byteToStr.substring(0, i);
            locateDataBlock.setMacType(byteToStr);
        }
        return dataCnt;
    }

    /**
     * Reads six raw bytes and formats them as lowercase hex pairs joined by colons; %02x treats a
     * negative byte as unsigned, so 00 1A 2B FF becomes "00:1a:2b:ff".
     */
    private int processMACAddress(int dataCnt, byte[] paktBuf, LocateDataBlock locateDataBlock) {
        //Byte array to store the MAC Address
        byte[] temp = new byte[6];

        dataCnt++;
        for(int i = 0; i < temp.length; i++){
            if (i < temp.length)
            {
                temp[i] = paktBuf[dataCnt++];
            }
            else
            {
                locateDataBlock.packetError = true;
                break;
            }
        }
        if ((temp.length > 0) && !locateDataBlock.packetError )
        {
            StringBuilder sb = new StringBuilder(22);
            for (byte b : temp)
            {
                if (sb.length() > 0)
                {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            locateDataBlock.setMacAddress(sb.toString());
        }
        return dataCnt;
    }

    /**
     * Returns false only when isReachable reports no answer within 1000 ms; when the lookup or the
     * reachability check throws, the address counts as reachable and the device is kept.
     */
    public boolean pingModule(String ipAddress){
        boolean reachable = true;
        try {
            InetAddress addressToPing = InetAddress.getByName(ipAddress);
            reachable = addressToPing.isReachable(1000);
        }catch (Exception e){
            //do nothing
        }
        return reachable;
    }

    /**
     * Maps the TXT properties "85", "84" and "88" to the TCP, REST and telnet port strings; a
     * property that is absent leaves its port unset, so createInterfaces makes no entry for that
     * port type.
     */
    public void setLocateBlockProperties(ServiceInfo event, LocateDataBlock locateDataBlock){
        locateDataBlock.setIpAddr(event.getHostAddresses()[0]);
        if(event.getPropertyString("85") != null)
            locateDataBlock.setTcpPortStr(event.getPropertyString("85"));
        if(event.getPropertyString("84") != null)
            locateDataBlock.setRestPortStr(event.getPropertyString("84"));
        if(event.getPropertyString("88") != null)
            locateDataBlock.setTelnetPortStr(event.getPropertyString("88"));
    }

    /**
     * Copies whichever identity properties are present. The enclosure serial gets the "QTL" prefix
     * when it does not already contain it, so "1234" becomes "QTL1234"; postSetup runs once all
     * fields are set.
     */
    public void setIDNInfo(ServiceInfo event, IDNInfo idnInfo){
        if(event.getPropertyString("80") != null)
            idnInfo.setProdString(event.getPropertyString("80"));
        if(event.getPropertyString("81") != null)
            idnInfo.setBootLoader(event.getPropertyString("81"));
        if(event.getPropertyString("83") != null)
            idnInfo.setSerialNo(event.getPropertyString("83"));
        if(event.getPropertyString("86") != null) {
            String encSerialNo = event.getPropertyString("86");
            if(!encSerialNo.contains("QTL")){
                idnInfo.setEnclosureSerialNo(("QTL" + encSerialNo));
            }
            else{
                idnInfo.setEnclosureSerialNo(encSerialNo);
            }
        }
        if(event.getPropertyString("87") != null)
            idnInfo.setEnclosurePosition(event.getPropertyString("87"));

        idnInfo.postSetup();
    }

    /**
     * Returns null when the "8C" name property is absent; otherwise the version is copied as is
     * and may itself be null.
     */
    public FixtureIdnInfo createFixtureInfo(ServiceInfo event){
        String fixtureName = event.getPropertyString("8C");
        String fixtureVersion = event.getPropertyString("8D");

        if (fixtureName != null) {
            FixtureIdnInfo result = new FixtureIdnInfo();
            result.setName(fixtureName);
            result.setFpga_1(fixtureVersion);
            return result;
        } else {
            return null;
        }
    }

    /**
     * A single probe of one address over one transport; the constructor starts its thread. On a
     * good answer it fills the locate and identity data and publishes the device through
     * processIdentifiedDevice; otherwise discovered stays false.
     */
    class IdentifyInfo implements Runnable
    {
        boolean discovered = false;
        LocateDataBlock locateDataBlock;
        IDNInfo idnInfo;
        final EthIOBase ethIOBase;
        /**
         * Field initialisers run before the constructor body, so the commands exist by the time
         * the thread starts.
         */
        protected Thread thread = new Thread(this);
        CmdStruct serialNoCmd = new CmdStruct("*Serial?");
        CmdStruct idnCmd = new CmdStruct("*idn?");

        IdentifyInfo(EthIOBase ethIOBase)
        {
            this.ethIOBase = ethIOBase;
            //run async
            thread.setName("ID " + ethIOBase.getCommsType().getAlt1Text() + " " + ethIOBase.ipAddress);
            thread.start();
        }

        @Override
        public void run()
        {
            // When open fails, nothing is sent and discovered keeps its initial false.
            if(ethIOBase.open())
            {
                ethIOBase.executeCommand(serialNoCmd);
                ethIOBase.executeCommand(idnCmd);
                ethIOBase.close();

                // Accepted only when the serial query gave exactly two response lines and the
                // identity query gave more than two, with no comms error on either.
                if  (!serialNoCmd.commsError && (serialNoCmd.response.size() == 2) && //check responses are good
                        !idnCmd.commsError && (idnCmd.response.size() > 2))
                {
                    discovered = true;
                    locateDataBlock = new LocateDataBlock();
                    // The locate data is built from the connection itself rather than from a
                    // locate packet.
                    locateDataBlock.setPort(ethIOBase.getCommsType(), ethIOBase.port);
                    locateDataBlock.setIpAddr(ethIOBase.remoteIPAddress.getHostAddress());
                    locateDataBlock.setHostName(ethIOBase.remoteIPAddress.getHostName());
                    locateDataBlock.setManualIdentify(true);
                    idnInfo = new IDNInfo(idnCmd.response);
                    // The first serial line is trimmed and prefixed with "QTL" when missing, so
                    // "1234" becomes "QTL1234".
                    String sNo = serialNoCmd.response.get(0).trim();
                    if(!sNo.startsWith("QTL"))
                        sNo = "QTL" + sNo;
                    idnInfo.setSerialNo(sNo);

                    processIdentifiedDevice(this);
                }
                else
                    discovered = false;
            }
        }
    }

    /**
     * Probes one address over REST on port 80, TCP on port 9760 and telnet on port 23 at the same
     * time, and returns true when at least one probe got a valid answer and published the device.
     */
    public boolean identify(String address)
    {
        //Build a quick active identify
        IdentifyInfo restId = new IdentifyInfo(new Rest_IO(address, 80));
        IdentifyInfo tcpId = new IdentifyInfo(new TCP_IO(address, 9760));
        IdentifyInfo telnetId = new IdentifyInfo(new Telnet_IO(address, 23));

        // The wait ends once all three threads have finished, so a probe that answers later than
        // a refused one still counts.
        while(restId.thread.isAlive() || tcpId.thread.isAlive() || telnetId.thread.isAlive())
        {
            //wait
        }

        if(restId.discovered || tcpId.discovered || telnetId.discovered)
            return true;
        else
            return false;
    }

    @Override
    public int getScanTimeout(){
        // The send period doubles as the minimum retirement window in checkForRetiredDevices; the
        // cast to int is exact only while the period fits in an int.
        return (int)locateMsgSendPeriod.get();
    }
}
