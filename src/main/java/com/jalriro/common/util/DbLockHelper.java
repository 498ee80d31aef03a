/*
 * Serializes every ActiveAndroid database call behind two locks: the class monitor, taken by each
 * synchronized method, and an exclusive file lock taken by runWithLock on a file in the app's
 * files directory. The monitor keeps threads in this process apart, and the file lock keeps apart
 * other processes that use the same file. init must run first, because it sets the lock file that
 * every later call opens.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class DbLockHelper {
    private static final String TAG="DbLockHelper";

    private static File lockFile;

    /**
     * ActiveAndroid is also initialised under the lock, so no other holder of the file lock
     * touches the database while it is being set up.
     */
    public synchronized static void init(Context context) {
        lockFile = context.getFileStreamPath(
                "activeandroid_database_access.lock");
        runWithLock(()->{
            Log.d(TAG,"初始化数据库");
            ActiveAndroid.initialize(context);
            return null;
        });
    }

    /**
     * Returns the value that item.save() gives back, unboxed to long. Any exception from the job
     * reaches the caller wrapped in a RuntimeException.
     */
    synchronized public static long insert(Model item) {
        return (long)runWithLock(()->{
            Log.d(TAG,"insert:"+item);
            return item.save();
        });
    }

    synchronized public static void update(Model item) {
        runWithLock(()->{
            Log.d(TAG,"update:"+item);
            return item.save();
        });
    }

    synchronized public static <E extends Model> List<E> select(From select) {
        return (List<E>) runWithLock(()->{
            Log.d(TAG,"select:"+select.toSql() + ":"+ Arrays.toString(select.getArguments()));
            return select.execute();
        });
    }

    synchronized public static <E extends Model> E selectSingle(From select) {
        return (E) runWithLock(()->{
            Log.d(TAG,"selectSingle:"+select.toSql() + ":"+ Arrays.toString(select.getArguments()));
            return select.executeSingle();
        });
    }

    synchronized public static void updateBySet(Set from) {
        runWithLock(()-> {
            Log.d(TAG,"update:"+from.toSql() + ":"+ Arrays.toString(from.getArguments()));
            from.execute();
            return null;
        });
    }

    synchronized public static void delete(From from) {
        runWithLock(()->{

            Log.d(TAG,"delete:"+from.toSql() + ":"+ Arrays.toString(from.getArguments()));
            from.execute();
            return null;
        });
    }

    /**
     * Opens the lock file read-write, creating it if absent, and blocks in lock() until the
     * exclusive lock is granted. It then runs the job, and releases the lock and closes the
     * channel even when the job throws. Holding the monitor matters: two overlapping FileChannel
     * locks from one JVM make lock() throw OverlappingFileLockException instead of waiting.
     */
    synchronized private static Object runWithLock(Supplier<Object> job) {
        FileLock lock = null;
        FileChannel fc = null;

        Object ret = null;
        Log.d(TAG,"请求数据库锁==========");
        try {
            fc = new RandomAccessFile(lockFile, "rw").getChannel();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            lock = fc.lock();
            ret = job.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                lock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                fc.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG,"释放数据库锁==========");
        }
        return ret;
    }
}
