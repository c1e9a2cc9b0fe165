/*
 * Runs a batch of print tasks in parallel, one PrintTaskWorker thread per task, and sends a single
 * combined reply once all have finished. Each worker signals completion by writing a "__done" flag
 * into its own task JSONObject, and this runner polls those flags every 500 ms. Workers add
 * failures to the shared errorBuffer and errorList while holding the shared lock. The runner
 * replies with an error when the buffer is non-empty, and with ok otherwise.
 */
package com.bririvo.Modules.posPrinter;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrintTaskRunner implements Runnable {
    private JSONArray tasks;
    /**
     * The lock, errorBuffer and errorList are package-visible so that workers can reach them
     * through their runner reference.
     */
    final Lock lock;
    final StringBuffer errorBuffer;
    final JSONArray errorList;
    private UZModuleContext context;

    PrintTaskRunner(PosPrinterModule module, JSONArray tasks, Lock lock, StringBuffer errorBuffer, JSONArray errorList, final UZModuleContext moduleContext) {
        this.tasks = tasks;
        this.lock = lock;
        this.errorBuffer = errorBuffer;
        this.errorList = errorList;
        this.context = moduleContext;
    }

    @Override
    public final void run() {
        try {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                // Each worker receives its task's index, so its error entry can be matched to the
                // caller's taskList.
                Runnable r = new PrintTaskWorker(this, task, i);
                new Thread(r).start();
            }

            boolean allDone = false;

            while (true) {
                allDone = true;
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    boolean done;
                    // Reading under the task object's monitor, which the worker also holds when it
                    // sets the flag, makes that write visible to this thread.
                    synchronized (task) {
                        done = task.optBoolean("__done", false);
                    }
                    if (!done) {
                        allDone = false;
                        // One unfinished task is enough to keep waiting, so the scan stops at the
                        // first one.
                        break;
                    }
                }

                if (allDone) {
                    // With an empty task list, the first pass finds every task done and replies
                    // ok. A failure whose message is null still makes the buffer non-empty,
                    // because appending null adds the text "null".
                    if (errorBuffer.length() > 0) {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("msg", errorBuffer.toString());
                            ret.put("errors", errorList);
                        } catch (JSONException e1) {
                        }
                        context.error(null, ret, true);
                    } else {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("result", "ok");
                        } catch (JSONException e1) {
                        }
                        context.success(ret, true);
                    }
                    break;
                }

                // The loop has no time limit and ends only when every flag is set. Each worker
                // sets its flag in a finally block.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // Exceptions here, such as a null task array or an interrupted sleep, are reported as
            // an error. Worker threads that have already started keep running.
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            context.error(null, ret, true);
        }
    }
}
