package com.beltebex.liveconnect;

import com.beltebex.liveconnect.core.CoreDBCProcess;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.SetSystemException;
import com.swc.fpjava.WorkName;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A pool containing instances of DBCProcess objects.
 *
 * - Available processes that sit idle too long are periodically culled.
 *
 * - Crashed processes are detected and discarded.
 *
 * ** THIS IS A SINGELTON OBJECT - ONE AND ONLY ONE INSTANCE ***
 */
public class DBCProcessPool
{
    private static String LOG_PREFIX = "DBCProcessPool";

    private int iMaxProcessCount = 10;

    /**
     * 300,000 ms; also the floor for the cleaner period and the reread interval for
     * process.maxCount.
     */
    private static final long MIN_PERIOD_VALUE = 1000*60*5;  // 5 minutes in milliseconds

    private static DBCProcessPool thisInstance;
    private Map<String, DBCProcess> mLeasedProcesses;
    private AvailableProcessCollection apcAvailableProcesses;
    private ProcessLeaseTracker ltLeaseTracker; // Class that tracks leaased processes by request ID.
    private ProcessCleaner cleaner;

    private String sProcessCommandLine;
    private String sProcessClass = "com.beltebex.liveconnect.core.CoreDBCProcess";

    private static int iCleanerInstanceCount = 0;  // Keep track of how many are up
    /**
     * 14,400,000 ms; past this age a returned process is ended once its last request is done.
     */
    private static long MS_TIME_4_HOURS = (1000 * 60 * 60 * 4);   // 4 hours in milliseconds

    /**
     * Starts at 0, so the first getMaxProcessCount() call always reads the setting.
     */
    private long lLastCheckedMaxProcessCount;

    private HashMap<String, DBCProcess> hmLockManagers;

    private DBCProcessPool()
    {
        postLog("Singelton Created");

        mLeasedProcesses = Collections.synchronizedMap(new HashMap<String, DBCProcess>());
        apcAvailableProcesses = new AvailableProcessCollection();

        ltLeaseTracker = new ProcessLeaseTracker();
        hmLockManagers = new HashMap<String, DBCProcess>();

        // A missing, unparseable, zero or negative value starts no cleaner, so idle processes are
        // then never culled.
        String sMaxIdleProp = LiveConnect.getConfigSetting("process.maxIdleHours");
        double dMaxIdleHrs = .5;

        try {
            dMaxIdleHrs = Double.parseDouble(sMaxIdleProp);
            if(dMaxIdleHrs > 0)
                startProcessCleaner(dMaxIdleHrs);
        } catch(Exception e) {
            postLog("Couldn't parse process.maxIdleHours property value.  Default value will be used.");
        }

        postLog("Processes will  expire after sitting idle for " + dMaxIdleHrs + " hours.");

        iMaxProcessCount = getMaxProcessCount();

        sProcessCommandLine = LiveConnect.getConfigSetting("dbc_client_script", "/opt/pprolc/liveconnect");
        sProcessClass = LiveConnect.getConfigSetting("process.class", sProcessClass);
    }

    private int getMaxProcessCount() {

        long now = System.currentTimeMillis();

        // Only go out to the settings every 5 minutes max.
        if(now - lLastCheckedMaxProcessCount > MIN_PERIOD_VALUE) {
            // Reread at most every 5 minutes, so a change to process.maxCount takes up to that
            // long to apply.
            iMaxProcessCount = (int) LiveConnect.getConfigSettingLong("process.maxCount", 10);
            lLastCheckedMaxProcessCount = now;
        }

        return iMaxProcessCount;
    }

    private void startProcessCleaner(double dMaxIdleHrs)
    {
        // Example: 0.5 hours gives 1,800,000 ms and a period of 180,000 ms, raised to 300,000; 8
        // hours gives a 2,880,000 ms period.
        long lMaxIdleTime = (long)(dMaxIdleHrs * 60 * 60 * 1000);
        long lPeriod = lMaxIdleTime / 10;  // check 10 times in the idle span

        // Min 5 minutes for checking
        if(lPeriod < MIN_PERIOD_VALUE) { lPeriod = MIN_PERIOD_VALUE; }
        // ProcessCleaner also raises any max idle time under 5 minutes to 5 minutes.
        cleaner = new ProcessCleaner(lMaxIdleTime, this);
        Timer timer = new Timer();

        // Start cleaner now and run every period.
        timer.schedule(cleaner, 0, lPeriod);
    }

    /**
     * Retrieve a DBC Process either from the available pool, or launch a new process.
     * Request must be provided so the process can be associated with a system and session.
     *
     * If a new process is requested...
     *       One is pulled from the available pool, or one is made.
     *
     * If a new process is not requested...
     *       The session is first checked for a running leased process and that is returned.
     *       If not, one is pulled from the available pool, or one is made.
     *
     * @param  responseId The unique session/request identifier for tracking.
     * @param  crRequest  The Request object containing session id and system name.
     * @return  A DBCProcess Object
     * @throws DBCProcessException
    */
    public synchronized DBCProcess getProcess(String responseId, Request crRequest) throws DBCProcessException, SetSystemException
    {

        String sessionId = crRequest.getSessionID();
        String systemName = crRequest.getRequestedSystem();
        boolean newProcess = crRequest.isNewProcessRequested();
        String requestId = crRequest.getRequestId();

        postLog("Getting process for Session ID " + sessionId + ": ResponseID " + responseId + ": RequestID " + requestId + ": Force New Process: " + newProcess, systemName);


        DBCProcess proc = null;

        // Try getting a process in use if they want one
        if(!newProcess) {
            //Search for already running process based on key.
            postLog("Looking for a process for Response ID " + responseId + " : RequestID "+ requestId + " that was returned for the same Session ID:" + sessionId + " and system name: " + systemName, systemName);

            // The key is session ID concatenated with system name, matching leaseProcess and
            // returnLeasedProcess.
            proc = mLeasedProcesses.get(sessionId + systemName);

            // We shouldn't be storing crashed processes.
            if(proc != null && !proc.isRunning()) {
                mLeasedProcesses.remove(sessionId + systemName);
                proc = null;
            }

        }

        if(proc == null) {
            proc = getAvailableProcess(responseId, crRequest);
        }

        // Re-leasing the same process adds this response ID to its tracker set, so several
        // responses can share it.
        leaseProcess(proc, sessionId, responseId, systemName);

        return proc;
    }

    /**
     * Add an entry to the leased process collection.
     * If this exists for this session... it will be overwritten.
     *
     * @param proc The DBCProcess to be leased
     * @param sessionId The session id we are leasing the process to
     * @param responseId The unique session/request identifier for tracking.
     * @param systemName   A string representing the name of the Vision system the process is using
     */
    private void leaseProcess(DBCProcess proc, String sessionId, String responseId, String systemName)
    {
        mLeasedProcesses.put(sessionId + systemName, proc);
        ltLeaseTracker.put(proc, responseId);
    }

    /**
     * Get the available number of processes.
     * This is the difference between what we can make total, and what the
     *      pool holds in total, plus the number of available processes
     *      waiting for the given system.
     *
     * @param sSystemName The name of the Vision system to get the available number of processes for.
     * @return An int of how many processes can be handed out for the system.
     */
    public int getAvailableProcessCount(String sSystemName)
    {
        // Example: max 10, 7 processes in total, 2 idle for this system gives 10 - 7 + 2 = 5. It
        // can go negative if the max is lowered.
        return getMaxProcessCount() - getProcessCount() + apcAvailableProcesses.size(sSystemName);
    }


    public synchronized void returnLeasedProcess(CoreDBCProcess proc, String responseId, Request crRequest, boolean killProcess) throws SetSystemException
    {
        String sessionId = crRequest.getSessionID();
        String systemName = crRequest.getRequestedSystem();
        String requestId = crRequest.getRequestId();
        try {
            // Bad processes are dropped off globally.
            if(killProcess || !proc.isRunning() || (proc.isOlderThan(MS_TIME_4_HOURS) && ltLeaseTracker.isLastRequest(proc)) ) {

                postLog("[returnLeasedProcess()] Killing DBCProcess " + proc.getProcessID() + " for session id: " + sessionId + "  ResponseID " + responseId + " : RequestID "+ requestId, systemName);
                ltLeaseTracker.removeAll(proc);
                mLeasedProcesses.remove(sessionId + systemName, proc);
                proc.endProcess();    // Dispose if the process is bad.

                // Ending a process frees capacity, so the threads waiting in getAvailableProcess
                // are woken to recheck.
                notifyAll(); // Wake the threads waiting for a process so they can try again.
            }
            else {  // Everything is good.. Return to pool.
                // remove() returns true while other response IDs still hold the process; it then
                // stays leased under this session key.
                if(!(ltLeaseTracker.remove(proc, responseId))) { // returns TRUE, if the process should still be leased.

                    postLog("[returnLeasedProcess()] Returning leased process for session id: " + sessionId +" for system:"+systemName+" :  ResponseID " + responseId + " : RequestID "+ requestId, systemName);
                    mLeasedProcesses.remove(sessionId + systemName, proc);
                    // Leased count drops by one and available count rises by one, so
                    // getProcessCount() is unchanged.
                    apcAvailableProcesses.add(proc);

                    // Sleeping keeps the pool lock, so every other synchronized pool call waits
                    // these 100 ms.
                    Thread.sleep(100);

                    // logs the state of the DBCProcess that was returned to the pool
                    postLog("[returnLeasedProcess()] Testing health of the returned process: getLastExecutedTime() = "+proc.getLastExecutedTime()+" returned by ResponseID " + responseId + " : RequestID "+ requestId, systemName);

                    notifyAll();  // Wake the threads waiting for a process so they can try again.
                } else {     // Try more work on this one.
                    postLog("[returnLeasedProcess()] Leased process for session id: " + sessionId + " ResponseID:" + responseId + " : RequestID "+ requestId+" has been released for the sessions next waiting request.", systemName);
                }
            }
        }
        catch(Throwable e) {
            postLog(e.getMessage(), systemName);
        }

    }

    /**
     * Gets an available process, or waits for a process to become available.
     * This is from the available process pool!
     *
     * @param   responseId the generated response id to track this.
     * @param crRequest The Request object with session and analysis specifics.
     * @return A DBCProcess object from the available pool that is up and ready to start work.
     */
    synchronized private DBCProcess getAvailableProcess(String responseId, Request crRequest) throws DBCProcessException, SetSystemException
    {
        String sessionId = crRequest.getSessionID();
        String systemName = crRequest.getRequestedSystem();
        String requestId = crRequest.getRequestId();
        DBCProcess proc = null;

        postLog("[getAvailableProcess()] Getting a process for session id: " + sessionId + " :  ResponseID " + responseId + " : RequestID "+ requestId + " getAvailableProcessCount(): " + getAvailableProcessCount(systemName) + " cleaner.isChecking(): " + (cleaner != null && cleaner.isChecking()), systemName);
        // Waits while this system has no capacity or the cleaner is scanning; wait() releases the
        // pool lock until returnLeasedProcess or the cleaner calls notifyAll(). An interrupt just
        // rechecks the loop.
        while((getAvailableProcessCount(systemName) < 1) || (cleaner != null && cleaner.isChecking())) {
            postLog("[getAvailableProcess()] Going into wait: getAvailableProcessCount(): " + getAvailableProcessCount(systemName) + " cleaner.isChecking(): " + (cleaner != null && cleaner.isChecking()) + " for session id: " + sessionId + " : ResponseID " + responseId + " : RequestID "+ requestId, systemName);
            try {
                LiveConnect.logTooBusyAndCheckForPause();
                wait();
            } catch (InterruptedException e) { }
        }

        // See if we have anything waiting in the pool before creating a new connection
        if(apcAvailableProcesses.size(systemName) > 0) {
            postLog("[getAvailableProcess()] Getting a process from available list: " + sessionId + " : ResponseID " + responseId + " : RequestID "+ requestId + ": There are: " + apcAvailableProcesses.size(systemName) + " waiting in the pool.", systemName);
            // add() pushes to the front, so this takes the process that has been idle longest.
            proc = apcAvailableProcesses.removeLast(systemName);

            // Make sure the pooled process is still usable.
            if(proc == null || !proc.isRunning())  {
                postLog("[getAvailableProcess()] The process from available list was NULL or crashed! Making recursive call for another one! SessionID " + sessionId + " : ResponseID " + responseId + " : RequestID "+ requestId, systemName);
                if(proc!=null)
                    proc.endProcess();
                // The pool lock is reentrant, so this recursion is allowed; each dead pooled
                // process adds one level and is ended first.
                proc = getAvailableProcess(responseId, crRequest);
            }
        }
        else {
            postLog("[getAvailableProcess()] About to create a new processes.  Process Count is: " + getProcessCount() + " iMaxProcessCount:" + getMaxProcessCount() + " for SessionID " + sessionId + " : ResponseID " + responseId + " : RequestID "+ requestId, systemName);
            // A new process counts toward the limit only once leaseProcess puts it in the leased
            // map.
            proc = launchDBCProcess(crRequest);
            postLog("[getAvailableProcess()] Made a process for SessionID " + sessionId +" : ResponseID " + responseId + " : RequestID "+ requestId, systemName);
        }

        // logs the state of the DBCProcess which is about to be returned
        postLog("[getAvailableProcess()] Testing health of the process for SessionID " + sessionId +" : ResponseID " + responseId + " : RequestID "+ requestId + " getLastExecutedTime() = "+proc.getLastExecutedTime(), systemName);


        return proc;
    }

    /**
     * Launches a DBC Process of the configured class via reflection.
     *
     * @param crRequest The Request object with session and analysis specifics.
     * @return A DBC process
     * @throws DBCProcessException
     */
    private DBCProcess launchDBCProcess(Request crRequest) throws DBCProcessException, SetSystemException
    {
        String sessionId = crRequest.getSessionID();
        String systemName = crRequest.getRequestedSystem();
        DBCProcess proc = null;
        try {  // For reflection

            // The unique ID is the session ID, an underscore and WorkName.getWorkName(8).
            String uid = sessionId + "_" + WorkName.getWorkName(8);

            // Create a class type object
            Class classToMake = Class.forName(sProcessClass);

            // The configured class must have a public constructor taking command line, unique ID
            // and system name, all Strings.
            Class[] constructorParmTypes = { String.class, String.class, String.class };
            Constructor constr = classToMake.getConstructor(constructorParmTypes);

            // A null system name becomes "", the same key the available pool uses for null.
            systemName = (systemName != null ? systemName : "");

            Object[] constrArgs = { sProcessCommandLine, uid, systemName };
            proc = (DBCProcess)constr.newInstance(constrArgs);

            postLog("Created a DBCProcess of type " + proc.getClass().getName(), systemName);
            return proc;
        }
        catch (Throwable e) {
            postLog(e.getMessage(), systemName);
            e.printStackTrace();
            throw new DBCProcessException("Failed to launch new process.");
        }
    }

    private synchronized void postLog(String strMessage)
    {
        postLog(strMessage, "");
    }

    private synchronized void postLog(String strMessage, String strSystemName)
    {
        SystemLog.getInstance().postMessage(LOG_PREFIX + " [" + strMessage  + "]", 0, strSystemName);
    }

    /**
     * Lazily created under the class lock, so only one pool is ever built.
     */
    public static synchronized DBCProcessPool getInstance()
    {
        if(thisInstance == null) {
            thisInstance = new DBCProcessPool();
        }
        return thisInstance;
    }

    public synchronized int getProcessCount()
    {
        // Lock managers are not included, so they never count against process.maxCount.
        return mLeasedProcesses.values().size() + apcAvailableProcesses.size();
    }

    public synchronized String buildKeyList()
    {
        StringBuffer sbKeyList = new StringBuffer();
        String strKey;
        Iterator iter = mLeasedProcesses.keySet().iterator();
        while(iter.hasNext()) {
            strKey = (String)iter.next();
            sbKeyList.append(strKey);
            if(iter.hasNext())
                sbKeyList.append(",");
        }

        return sbKeyList.toString();
    }


    /**
     * Ends leased, idle and lock-manager processes; only the lock-manager map keeps its entries.
     */
    public synchronized void emergencyShutdown()
    {
        DBCProcess dbcp;
        postLog("Emergency Shutdown Initiated");
        Iterator<DBCProcess> iter = mLeasedProcesses.values().iterator();

        while(iter.hasNext()) {
            dbcp = iter.next();
            dbcp.endProcess();
        }
        mLeasedProcesses.clear();

        apcAvailableProcesses.shutdown();

        Iterator<DBCProcess> iter1 = hmLockManagers.values().iterator();

        while(iter1.hasNext()) {
            dbcp = iter1.next();
            dbcp.endProcess();
        }

    }


    public synchronized CoreDBCProcess getLockManager(Request crRequest) throws DBCProcessException, SetSystemException
    {
        String systemName = crRequest.getRequestedSystem();

        CoreDBCProcess dbcpLockManager = (CoreDBCProcess) hmLockManagers.get(systemName);

        // A broken or dead lock manager is already removed from the map and ended by
        // checkLockManager before being replaced.
        if (dbcpLockManager == null || !checkLockManager(dbcpLockManager)) {

            // One lock manager per system, launched outside the process.maxCount limit.
            dbcpLockManager = (CoreDBCProcess) launchDBCProcess(crRequest);
            hmLockManagers.put(systemName, dbcpLockManager);
        }


        postLog("**** Returning LOCKMAN Process", systemName);

        return dbcpLockManager;
    }


    public synchronized boolean checkLockManager(CoreDBCProcess dbcpLockManager) {
        boolean isValid = true;

        // A null argument counts as valid.
        if (dbcpLockManager != null && (dbcpLockManager.isBroken() || !dbcpLockManager.isRunning())) {
            String sSystemName = dbcpLockManager.getSystemName();
            hmLockManagers.remove(sSystemName);
            dbcpLockManager.endProcess();

            String s = "**** The LOCKMAN Process crashed.  A new one will be created when requested.";
            postLog(s, sSystemName);
            isValid = false;
        }

        return isValid;
    }

    public Set<String> getLockmanSystems() {
        // Returns a copy, so callers can iterate without holding the pool lock.
        return new HashSet<String>(hmLockManagers.keySet());
    }
    // CLASSES

    /**
     * A container for tracking how many sessions are leasing a process via request id's.
     * When a process is waiting to be removed (old age) and only one request is keeping it alive, it will continue to be used and not the available pool.
     * When the final session is returned the entry will be removed and the process will be sent to the available pool.
     */
        private class ProcessLeaseTracker
    {
        private Map<DBCProcess, HashSet<String>> mProcessRequestMap;

        public ProcessLeaseTracker()
        {
            mProcessRequestMap = new HashMap<DBCProcess, HashSet<String>>();
        }

        synchronized public void put(DBCProcess proc, String requestId)
        {
            HashSet<String> hsLeasedBy = mProcessRequestMap.get(proc);
            if(hsLeasedBy == null) {
                hsLeasedBy = new HashSet<String>();
                mProcessRequestMap.put(proc, hsLeasedBy);
            }
            hsLeasedBy.add(requestId);
        }

        /**
         * Returns true while other IDs remain; the process entry is dropped only when its set
         * becomes empty.
         */
        synchronized public boolean remove(DBCProcess proc, String requestId)
        {
            boolean isLeased = false;
            HashSet<String> hsLeasedBy = mProcessRequestMap.get(proc);
            if(hsLeasedBy != null) {
                hsLeasedBy.remove(requestId);
                // If someone else is still using it!
                if(hsLeasedBy.size() > 0)
                    isLeased = true;
                else    // Can now be sent back to the available pool
                    mProcessRequestMap.remove(proc);
            }
            return isLeased;
        }

        synchronized public void removeAll(DBCProcess proc)
        {
            HashSet<String> hsLeasedBy = mProcessRequestMap.remove(proc);
            if(hsLeasedBy != null)
            {
                hsLeasedBy.clear();
            }
            hsLeasedBy = null;
        }

        /**
         * True when one or no IDs remain; false for a process the tracker does not hold.
         */
        public boolean isLastRequest(DBCProcess proc)
        {
            boolean isLast = false;
            HashSet<String> hsLeasedBy = mProcessRequestMap.get(proc);

            if(hsLeasedBy != null) {
                if(hsLeasedBy.size() > 1) isLast = false;
                else isLast = true;
            }
            postLog("[isLastRequest] " + isLast);
            return isLast;
        }

    }

    /**
     * A collection of the available processes that are currently waiting to be leased, grouped by system.
     */
    private class AvailableProcessCollection
    {

        /**
         * Keys are system names and values are LinkedLists of idle processes for that system.
         */
        private HashMap hmAvailableProcesses = new HashMap();

        public AvailableProcessCollection() {}

        public void add(DBCProcess proc)
        {
            // Keyed by the process's own system name, which launchDBCProcess sets to "" when null.
            String sSystemName = proc.getSystemName();
            LinkedList llAvailableForSystem = (LinkedList)hmAvailableProcesses.get(sSystemName);
            if(llAvailableForSystem == null) {
                llAvailableForSystem = new LinkedList();
                hmAvailableProcesses.put(sSystemName, llAvailableForSystem);
            }
            llAvailableForSystem.push(proc);
        }

        /**
         * Removes and returns the process at the end of the system's list,
         * which is the one added earliest, since add() pushes to the front.
         */
        synchronized public DBCProcess removeLast(String sSystemName)
        {
            if(sSystemName == null) sSystemName = "";
            DBCProcess proc = null;
            LinkedList llAvailableForSystem = (LinkedList)hmAvailableProcesses.get(sSystemName);
            if(llAvailableForSystem != null)
                proc = (DBCProcess)llAvailableForSystem.removeLast();
            return proc;
        }

        /**
         * Finds how many are waiting for all systems
         * @return An int for how many are waiting in this collection
         */
        public int size()
        {
            int size = 0;
            LinkedList ll;
            Iterator iterKeys = hmAvailableProcesses.keySet().iterator();
            while(iterKeys.hasNext()) {
                ll = (LinkedList)hmAvailableProcesses.get(iterKeys.next());
                size += ll.size();
            }
            return size;
        }

        /**
         * Finds how many are waiting for the specified system; null means the unnamed system ("")
         * @param sSystemName The system to find the available process count for.
         * @return An int for how many are waiting in this collection
         */
        public int size(String sSystemName)
        {
            int size = 0;

            if(sSystemName == null) sSystemName = "";
            LinkedList llAvailableForSystem = (LinkedList)hmAvailableProcesses.get(sSystemName);
            if(llAvailableForSystem != null)
                size = llAvailableForSystem.size();
            return size;

        }

        public void shutdown()
        {
            DBCProcess dbcp;
            LinkedList ll;
            Iterator iterKeys = hmAvailableProcesses.keySet().iterator();
            while(iterKeys.hasNext()) {
                ll = (LinkedList)hmAvailableProcesses.get(iterKeys.next());

                ListIterator iter = ll.listIterator();
                while(iter.hasNext()) {
                    dbcp = (DBCProcess)iter.next();
                    dbcp.endProcess();
                }
                ll.clear();
            }
        }

        /**
         * Remove available processes that have been idle too long.
         *
         * @param lMaxIdleTime The maximum time in milliseconds that the process can be idle.
         * @param iLCInstance The instance number of the ProcessCleaner that is running in this thread
         */
        public void cleanIdleProcesses(long lMaxIdleTime, int iLCInstance)
        {
            // Get the time for this run
            long lNow = new Date().getTime();

            DBCProcess process = null;
            String msg;
            long lIdleTime = 0;
            LinkedList ll;
            Iterator iterKeys = hmAvailableProcesses.keySet().iterator();
            while(iterKeys.hasNext()) {

                //get a list of available processes for a given system
                ll = (LinkedList)hmAvailableProcesses.get(iterKeys.next());

                //loop backwards for processes, as the items before the current item move down in the chain when one is removed
                for(int i = ll.size() - 1; i > -1; i--){
                    process = (DBCProcess)ll.get(i);

                    if(process != null){
                        //if this has been idle for too long, remove and kill it.
                        lIdleTime = lNow - process.getLastExecutedTime();

                        // Idle time counts from the last request; exactly the limit is not yet
                        // expired.
                        if(lIdleTime > lMaxIdleTime) {
                            String sSystemName = process.getSystemName();

                            msg = "[ProcessCleaner #" + iLCInstance + "] Available Process #" + i + " has expired and is being shutdown.";
                            if(sSystemName.length() > 0) msg += " (System: "+sSystemName+")";
                            postLog(msg, sSystemName);

                            ll.remove(i);

                            process.endProcess();
                        }
                    }
                }
            }
        }

    }


        /**
         * Timer Gets called at regular intervals to kill expired process objects in the Available collection.
         */
    private class ProcessCleaner extends TimerTask
    {
        /**
         * 300,000 ms; a configured idle time at or below this is replaced by it.
         */
        private static final long MIN_IDLE_VALUE = 1000 * 60 * 5;  //  5 minutes is the minimum
        private long lMaxIdleTime = MIN_IDLE_VALUE;   // milliseconds
        private int iInstanceNumber;
        private boolean isChecking = false;
        private DBCProcessPool pool;

        public ProcessCleaner(long maxIdleTime, DBCProcessPool poolIn)
        {
            // The counter is static and only numbers cleaners in log messages.
            iInstanceNumber = iCleanerInstanceCount;
            iCleanerInstanceCount++;

            if(maxIdleTime > MIN_IDLE_VALUE)
                lMaxIdleTime = maxIdleTime;
            pool = poolIn;
        }

        public boolean isChecking()
        {
            return isChecking;
        }

        public void run()
        {
            postLog("[ProcessCleaner #" + iInstanceNumber + "] Looking for idle processes.");
            // While this is true, getAvailableProcess keeps callers waiting so they do not take a
            // process being culled.
            isChecking = true;

            synchronized(pool) {
                apcAvailableProcesses.cleanIdleProcesses(lMaxIdleTime, iInstanceNumber);
            }

            isChecking = false;
            postLog("[ProcessCleaner #" + iInstanceNumber + "] Done looking for idle processes.");

            System.gc();
            SystemLog.getInstance().logMemoryUsage();
            // notifyAll() must hold the pool monitor; it wakes every waiter to recheck capacity
            // after the scan.
            synchronized(pool) {    // Notify and signal that processes may be available.
                pool.notifyAll();
            }
        }
    }


}
