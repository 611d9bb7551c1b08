/*
 * Runs each started intent on one background HandlerThread, in arrival order, calling
 * onHandleIntent and then stopSelf with that intent's start id. onCreate builds the thread and
 * handler that onStart posts to, and onDestroy quits the looper, which ends the thread and drops
 * any messages still queued. Start mode defaults to START_NOT_STICKY, and errors are logged rather
 * than rethrown.
 */
package tiny.lib.misc.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import tiny.lib.log.TinyLog;

public abstract class ThreadedIntentService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String workerName;
    /**
     * These are set only by the constructors here, to START_NOT_STICKY, true and false.
     */
    private int startMode;
    private boolean suppressErrors;
    private boolean redeliverIntent;

    public ThreadedIntentService(String name) {
        super();
        workerName = name;
        startMode = START_NOT_STICKY;
        suppressErrors = true;
        redeliverIntent = false;
    }

    public ThreadedIntentService() {
        super();
        workerName = getClass().getSimpleName();
        startMode = START_NOT_STICKY;
        suppressErrors = true;
        redeliverIntent = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ExIntentService[" + workerName + "]");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = handler.obtainMessage();
        // The start id travels in arg1 and the intent in obj, so handleMessage can stop the
        // matching start.
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        onStart(intent, startId);
        // When redeliverIntent is set it takes precedence over startMode.
        return redeliverIntent ? START_REDELIVER_INTENT : startMode;
    }

    @Override
    public void onDestroy(){
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                onHandleIntent((Intent)msg.obj);
                // stopSelf with a start id stops the service only if that id is the latest one
                // delivered, so a newer pending intent keeps it running.
                stopSelf(msg.arg1);
            }
            catch (Throwable t) {
                String message = "Uncaught exception in " + workerName + "!";
                // With errors suppressed (the default), a failed intent is logged and stopSelf is
                // still called for that start id.
                if (!suppressErrors) throw new RuntimeException(message, t);
                TinyLog.errorWithArgAndThrowable(workerName, message, t);
                stopSelf(msg.arg1);
            }
        }
    }

}
