/*
 * Runs PriorityTask jobs on a fixed-size thread pool whose queue orders waiting work by priority,
 * and resizes the pool to suit the current network. submit wraps each task in a PriorityFuture so
 * the PriorityBlockingQueue can compare entries. adjustPoolSize maps the connection type to a
 * thread count, and setPoolSize applies that count as both core and maximum size.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that runs queued tasks by priority.
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    /**
     * The queue is unbounded, so no thread beyond the core size is ever created and the core size
     * alone sets concurrency.
     */
    public PriorityExecutor() {
        // 3 工作线程
        super(3, 3, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                new ExecutorUtils.WorkerThreadFactory());
    }

    /** *
     * 動態調整池大小
     */
    public void adjustPoolSize(NetworkInfo networkInfo) {

        // No network gives 3 threads; Wi-Fi, Ethernet and WiMAX give 4; UMTS, CDMA and EVDO give
        // 2; GPRS and EDGE give 1; every other case gives 3.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            setPoolSize(3);
        } else {

            switch (networkInfo.getType()) {

                case ConnectivityManager.TYPE_WIFI:
                    // 以太網
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIMAX:
                    setPoolSize(4);
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            setPoolSize(2);
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            setPoolSize(1);
                            break;

                        default:
                            setPoolSize(3);
                            break;
                    }
                    break;
                default:
                    setPoolSize(3);
                    break;
            }
        }
    }

    /**
     * 实际调整线程池大小。
     */
    public final void setPoolSize(int coreSize) {
        // setMaximumPoolSize rejects a value below the current core size. When growing from 3 to
        // 4, the maximum is raised first; when shrinking from 4 to 1, the core drops first and the
        // maximum follows.
        if (coreSize > getMaximumPoolSize()) setMaximumPoolSize(coreSize);
        setCorePoolSize(coreSize);
        setMaximumPoolSize(coreSize);
    }


  /**
   * A FutureTask that completes with a null result and carries its task so the queue can order it.
   */
  public static final class  PriorityFuture extends FutureTask<PriorityTask> implements  Comparable<PriorityFuture>{

        public final  PriorityTask task;

    public PriorityFuture(PriorityTask runnable) {
        super(runnable,null);

        this.task=runnable;
    }

    @Override
    public int compareTo(PriorityFuture priorityFuture) {

        Picasso.Priority priority = task.getPriority();
        Picasso.Priority otherPriority = priorityFuture.task.getPriority();

        // Higher priority first, then by sequence number
        return priority == otherPriority ? task.sequence - priorityFuture.task.sequence : otherPriority.ordinal() - priority.ordinal();

    }
  }


    @Override
    public Future<?> submit(Runnable r) {

        // Any Runnable that is not a PriorityTask throws ClassCastException. Passing the wrapper
        // to execute makes the queue hold PriorityFuture entries, so they can be compared.
        PriorityFuture  future=new PriorityFuture((PriorityTask) r);
        execute(future);

        return  future;
    }
}
