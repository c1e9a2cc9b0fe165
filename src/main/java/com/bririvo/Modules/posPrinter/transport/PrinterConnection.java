/*
 * Base for the printer transports, holding the streams, the address and the keep-alive setting,
 * and sending every write and status query through one ReentrantLock per address. The constructor
 * finds or creates a SharedConnection for its address in a static list, so all connections to that
 * address share its lock whatever their transport. It also starts a KeepAliveTask thread when
 * keepAlive is set. Each operation calls connect, then openInput, does its I/O and, without
 * keepAlive, disconnects. Subclasses supply those three calls and may override needsStatusCheck.
 */
package com.bririvo.Modules.posPrinter.transport;

import com.bririvo.Modules.posPrinter.command.EscPosCommands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 打印机连接伙基类
 */
public abstract class PrinterConnection {
    protected InputStream input;
    protected OutputStream output;
    /**
     * Bytes written ahead of the next payload; they are cleared only after being written, so they
     * survive a failed attempt.
     */
    public byte[] pendingBytes;
    protected String address;
    /**
     * 共享连接对
     */
    private SharedConnection shared;

    /**
     * 是否保持连接
     */
    protected boolean keepAlive = false;

    /**
     * Lets callers switch off the status read-back even on transports that ask for it.
     */
    private boolean checkStatus = true;

    /**
     * 静态连接锁
     */
    private static ReentrantLock sharedLock = new ReentrantLock();

    /**
     * 静态连接列表
     */
    private static List<SharedConnection> sharedConnections = Collections.synchronizedList(new ArrayList<SharedConnection>());

    /**
     * 打开连接
     */
    abstract void connect();

    /**
     * 打开输入端
     */
    abstract void openInput();

    /**
     * 断开连接
     */
    public abstract void disconnect();

    /**
     * 线程保持任务
     */
    private Runnable keepAliveTask = new KeepAliveTask(this);

    public PrinterConnection(String address, boolean keepAlive, boolean checkStatus) {
        this.address = address;
        this.keepAlive = keepAlive;
        this.checkStatus = checkStatus;
        // A first scan without sharedLock finds existing entries without locking.
        for (int i = 0; i < sharedConnections.size(); i++) {
            if (sharedConnections.get(i).address.equals(address)) {
                shared = sharedConnections.get(i);
                break;
            }
        }
        if (shared == null) {
            PrinterConnection.sharedLock.lock();
            // Scanned again under the lock so that two constructors for the same new address
            // cannot both add an entry.
            for (int i = 0; i < sharedConnections.size(); i++) {
                if (sharedConnections.get(i).address.equals(address)) {
                    shared = sharedConnections.get(i);
                    break;
                }
            }
            if (shared == null) {
                shared = new SharedConnection(this, address);
                sharedConnections.add(shared);
            }
            PrinterConnection.sharedLock.unlock();
        }
        if (keepAlive) {
            // The thread starts before the subclass constructor has run; the task sleeps 30
            // seconds before it touches the connection.
            new Thread(this.keepAliveTask).start();
        }
    }

    /**
     * 当连接丢弃时，尝试释放所有连接资源
     */
    @Override
    protected void finalize() throws Throwable {
        // Also stops the keep-alive loop at its next check.
        keepAlive = false;
        super.finalize();
    }

    /**
     * 确保连接已经打开
     */
    private void ensureOpen() {
        // connect must come first because openInput reads from the socket or device that connect
        // opens.
        this.connect();
        this.openInput();
    }


    /**
     * 发送多次重复的文本
     *
     * @param text  文本
     * @param times 重复次数
     */
    public final void printText(String text, int times) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        boolean isMultiBytes = text.contains("");
        // The repeated bytes pass through writeWithRetry, so the same locking, retries and closing
        // disconnect apply as for write.
        this.writeWithRetry(EscPosCommands.repeatText(text, times), isMultiBytes ? null : new byte[]{});
    }

    /**
     * 写出原始字节数据
     *
     * @param data 字节数据
     */
    public final void write(byte[] data) {
        // Empty data returns without opening the connection; null data throws NullPointerException
        // here.
        if (data.length == 0) {
            return;
        }
        this.writeWithRetry(data, null);
    }

    /**
     * 写出数据，未保持连接时连接失败最多尝试5次
     *
     * @param data          数据
     * @param additionBytes 附加数据
     */
    final void writeWithRetry(byte[] data, byte[] additionBytes) {
        // The per-address lock is held through every attempt, including the 10 ms sleeps, so other
        // writers to that address wait.
        this.shared.lock.lock();
        try {
            int maxRetries = 5;
            // With keepAlive the limit is 0, so the first failure ends the loop because
            // ++retryCount gives 1, which is >= 0. Without keepAlive, failures 1 to 4 retry and
            // the 5th throws, giving 5 attempts.
            if (keepAlive) {
                maxRetries = 0;
            }
            int retryCount = 0;
            while (true) {
                Exception error;
                try {
                    this.ensureOpen();
                    try {
                        if (this.pendingBytes != null) {
                            this.output.write(this.pendingBytes);
                            this.pendingBytes = null;
                        }
                        this.output.write(data);
                        if (additionBytes != null) {
                            this.output.write(additionBytes);
                        }
                        if (!keepAlive) {
                            // Without keepAlive, transports that ask for it send status request 1
                            // and block for one byte before closing; any error there is ignored.
                            if (this.needsStatusCheck() && checkStatus) {
                                try {
                                    this.output.write(EscPosCommands.statusRequest(1));
                                    this.input.read();
                                } catch (Exception ignored) {
                                }
                            }
                            this.disconnect();
                        }
                        return;
                    } catch (Exception e) {
                        // After this, retryCount is set to the limit, so ++retryCount below
                        // exceeds it and throws at once; bytes already sent are never resent.
                        error = e;
                    }
                    /** 写出失败时不再重试 */
                    retryCount = maxRetries;
                } catch (Exception e) {
                    // Failures while opening land here and are retried up to the limit.
                    error = e;
                }
                // Each failed attempt closes whatever was half opened before the next try.
                this.disconnect();
                if (++retryCount >= maxRetries) {
                    // The thrown Exception keeps only the last error's message, not its type or
                    // cause.
                    throw rethrow(new Exception("" + error.getMessage()));
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        } finally {
            this.shared.lock.unlock();
        }
    }

    /**
     * 是否需要状态检查
     */
    protected boolean needsStatusCheck() {
        return false;
    }

    /**
     * 获得地址
     */
    public final String getAddress() {
        return this.address;
    }

    /**
     * 获得打印机的状态
     */
    public JSONObject getStatus() {
        // Uses the same per-address lock as writes, so a status query never interleaves with print
        // data.
        shared.lock.lock();
        try {
            int status = 0;
            JSONObject json = new JSONObject();
            /** 确保连接 */
            this.ensureOpen();
            /** 请求状态 */
            this.output.write(EscPosCommands.statusRequest(1));
            status = this.input.read();
            // Each flag is "yes" when its bit is clear and empty otherwise. A read of 0x12 gives
            // cashboxOpen and online "yes", while end of stream (-1, all bits set) leaves every
            // flag empty.
            if ((status & 0x4) == 0x0) {
                json.put("cashboxOpen", "yes");
            } else {
                json.put("cashboxOpen", "");
            }
            if ((status & 0x8) == 0x0) {
                json.put("online", "yes");
            } else {
                json.put("online", "");
            }
            // A second request with argument 2 supplies the paper bit 0x20.
            this.output.write(EscPosCommands.statusRequest(2));
            status = this.input.read();
            if ((status & 0x20) == 0x0) {
                json.put("paper", "yes");
            } else {
                json.put("paper", "");
            }
            return json;
        } catch (Exception e) {
            // Any failure, including one from ensureOpen, returns null instead of throwing.
            return null;
        } finally {
            // Runs even on failure, so the connection is closed without keepAlive and the lock is
            // always released.
            if (!keepAlive) {
                this.disconnect();
            }
            shared.lock.unlock();
        }
    }

    /**
     * 以非侵入方式唤醒连接设备
     */
    public final void wakeUp() {
        // An empty payload still runs the full writeWithRetry path: it opens the connection,
        // flushes pendingBytes and, without keepAlive, does the status check and disconnect.
        this.writeWithRetry(new byte[]{}, null);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
