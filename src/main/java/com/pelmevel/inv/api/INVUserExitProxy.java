/*
 * Wraps seven user-exit interfaces so that each call into a customer implementation is bracketed
 * by saved environment state, an invocation check, logging, timing and statistics. Every method
 * runs the same sequence: capture state, register the exit in the log registry and start its
 * timer, dispatch to either a flow or the held implementation, log the output, and then in finally
 * release the lock, restore state, stop the timer and publish statistics. The inherited fields
 * useFlow, actualInstance and handleException choose the dispatch target and whether exceptions
 * are wrapped. getTagNo is the one variant: it never dispatches to a flow, and it clears the
 * rollback-safe flag before calling the implementation instead of after.
 */
package com.pelmevel.inv.api;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.ue.YCPUEDefaultImpl;
import com.pelmevel.yfc.dblayer.YFCDeadLockConfig;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogRegistry;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.statistics.YFCStatisticsContext;
import com.pelmevel.yfc.statistics.YFCStatisticsContextFactory;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE;
import com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE;
import com.pelmevel.yfs.japi.ue.INVGetSerialSequenceUE;
import com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE;
import com.pelmevel.yfs.japi.ue.YFSGetAdjustmentDetailsUE;
import com.pelmevel.yfs.japi.ue.YFSGetExternalResourcePoolCapacityUE;
import com.pelmevel.yfs.japi.ue.YFSGetTagNoUE;

import org.w3c.dom.Document;

/**
 * Proxy placed in front of the configured implementation; each exit method here differs only in
 * the interface cast, the method called on actualInstance and the exit name used as the key for
 * logging and statistics.
 */
public class INVUserExitProxy extends YCPUEDefaultImpl implements INVGetDemandCorrectionsUE, INVGetExternalSupplyUE, INVGetSerialSequenceUE, INVGetSupplyCorrectionsUE, YFSGetAdjustmentDetailsUE, YFSGetExternalResourcePoolCapacityUE, YFSGetTagNoUE {
    /**
     * One static logger is shared by all instances and methods; beginTimer and endTimer on it are
     * keyed by the exit name, so nested calls to different exits keep separate timers.
     */
    private static YFCLogCategory cat = YFCLogCategory.instance(INVUserExitProxy.class);

    /**
     * Demand-correction exit; the pattern traced here is repeated in each method below, so the
     * comments on the later methods note only where they differ.
     */
    @Override
    public Document getDemandCorrections(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        // userExitName keys the log registry, the timer, the invocation check and the statistics
        // context; ueName, with the "UE:" prefix, is used only to label the verbose dump of the
        // input.
        String userExitName = "com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.INVGetDemandCorrectionsUE";
        // State is captured before the try so that the finally block can restore it even when
        // handleLimitedInvocation or the implementation throws.
        Object state = preserveStatePreUE(env, userExitName);
        // The start time is taken before the try, so the recorded duration also covers the
        // invocation check, registry and logging work, not just the implementation call.
        long startTime = System.currentTimeMillis();
        try {
            // This runs inside the try, so anything it throws passes through the same catch blocks
            // and the finally still releases the lock and restores state.
            handleLimitedInvocation(env, userExitName);
            // This registry entry and the timer started next are undone by remove and endTimer in
            // finally; they must stay paired, or the entry leaks into later log output on this
            // thread.
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            // The guard skips building the argument-name and value arrays when verbose logging is
            // off; the names and values are matched by position.
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }
            Document out;
            // With useFlow set, the input goes to the configured flow and the rollback-safe flag
            // below is not touched, because that flag is only changed after custom code has run
            // directly.
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                out = ((INVGetDemandCorrectionsUE)this.actualInstance).getDemandCorrections(env, inDoc);
                // Once custom code has run directly and the deadlock configuration does not allow
                // it to be retried, the context is marked not rollback-safe. The cast assumes env
                // is a YFSContext; if it is not, the ClassCastException is caught as a
                // RuntimeException below.
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            // The output is logged only after a successful call; a null result is passed to
            // getString as is.
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            // With handleException set, getUserExitException converts the exception before it is
            // thrown; otherwise the original is rethrown unchanged. Errors match neither catch
            // block and pass through untouched, but the finally block still runs.
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            // Unchecked failures from the implementation, the flow or the context cast get the
            // same wrap-or-rethrow choice as declared user-exit exceptions.
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            // The end time is read first, so the cleanup below is not counted; for example, a
            // start of 1000 and an end of 1250 add 250 ms to the Invocations statistic.
            long endTime = System.currentTimeMillis();
            // The lock is released before state is restored, on every exit path including
            // exceptions.
            this.releaseLock(env);
            // The statistics context is looked up by exit name, so the figures for each user exit
            // are accumulated separately.
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            // Putting the literal first makes a null current group safe; any group other than
            // "AGENTS", including null, is recorded as API.
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            // The collector is notified last, after both the duration and the type have been set
            // on the context.
            oCtx.notifyCollector();
        }
    }

    /**
     * External-supply exit; it follows the same sequence as getDemandCorrections, including the
     * flow branch and the rollback-safe change made only after a direct call.
     */
    @Override
    public Document getExternalSupply(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        // Both names are specific to this exit, so its timer, registry entry and statistics stay
        // separate from those of the other exits.
        String userExitName = "com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.INVGetExternalSupplyUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }
            Document out;
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                // The cast requires actualInstance to implement the external-supply interface; if
                // it does not, the ClassCastException goes through the RuntimeException handling.
                out = ((INVGetExternalSupplyUE)this.actualInstance).getExternalSupply(env, inDoc);
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }

    /**
     * Serial-sequence exit; the proxy method name is generateSerialSequence, but it is keyed by
     * the serial-sequence exit name like the others and follows the same sequence.
     */
    @Override
    public Document generateSerialSequence(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        String userExitName = "com.pelmevel.yfs.japi.ue.INVGetSerialSequenceUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.INVGetSerialSequenceUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }
            Document out;
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                // Only the direct branch calls generateSerialSequence on the implementation; the
                // flow branch receives the same input document.
                out = ((INVGetSerialSequenceUE)this.actualInstance).generateSerialSequence(env, inDoc);
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }

    /**
     * Supply-correction exit; it matches the demand-correction method step for step, differing
     * only in the interface and the exit name.
     */
    @Override
    public Document getSupplyCorrections(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        String userExitName = "com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.INVGetSupplyCorrectionsUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }
            Document out;
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                // The rollback-safe change below applies only to this direct call, not to the flow
                // branch.
                out = ((INVGetSupplyCorrectionsUE)this.actualInstance).getSupplyCorrections(env, inDoc);
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }

    /**
     * Adjustment-details exit; same sequence, with the statistics recorded under the
     * adjustment-details exit name.
     */
    @Override
    public Document getAdjustmentDetails(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        String userExitName = "com.pelmevel.yfs.japi.ue.YFSGetAdjustmentDetailsUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.YFSGetAdjustmentDetailsUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }
            Document out;
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                // A failure here is recorded in statistics with the elapsed time, because the
                // finally block runs before the exception leaves.
                out = ((YFSGetAdjustmentDetailsUE)this.actualInstance).getAdjustmentDetails(env, inDoc);
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }

    /**
     * External resource-pool capacity exit; same sequence as the other document-returning methods.
     */
    @Override
    public Document getExternalResourcePoolCapacity(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        String userExitName = "com.pelmevel.yfs.japi.ue.YFSGetExternalResourcePoolCapacityUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.YFSGetExternalResourcePoolCapacityUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }

            Document out;
            if (this.useFlow) {
                out = this.invokeFlow(env, inDoc);
            } else {
                // The returned document is passed back unchanged after the optional verbose dump.
                out = ((YFSGetExternalResourcePoolCapacityUE)this.actualInstance).getExternalResourcePoolCapacity(env, inDoc);
                if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                    ((YFSContext)env).setRollbackSafe(false);
                }
            }

            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }

    /**
     * Tag-number exit; it returns a String, has no flow branch, and clears the rollback-safe flag
     * before the implementation runs.
     */
    @Override
    public String getTagNo(YFSEnvironment env, Document inDoc) throws YFSUserExitException {
        String userExitName = "com.pelmevel.yfs.japi.ue.YFSGetTagNoUE";
        String ueName = "UE:com.pelmevel.yfs.japi.ue.YFSGetTagNoUE";
        Object state = preserveStatePreUE(env, userExitName);
        long startTime = System.currentTimeMillis();
        try {
            handleLimitedInvocation(env, userExitName);
            YFCLogRegistry.add("UE", userExitName);
            cat.beginTimer(userExitName);
            if (YFCLogUtil.isVerboseEnabled()) {
                cat.verbose(getString(ueName, new String[]{"com.pelmevel.yfs.japi.YFSEnvironment", "org.w3c.dom.Document"}, new Object[]{env, inDoc}));
            }

            // Here the flag is cleared before the call, so the context is already not
            // rollback-safe if the implementation throws; in the other methods a direct call that
            // throws leaves the flag unchanged.
            if (!YFCDeadLockConfig.isRetryCustomCodeEnabled()) {
                ((YFSContext)env).setRollbackSafe(false);
            }

            // This always calls actualInstance, whatever the value of useFlow.
            String out = ((YFSGetTagNoUE)this.actualInstance).getTagNo(env, inDoc);
            if (YFCLogUtil.isVerboseEnabled()) {
                // getString is called here with the String result instead of a Document.
                cat.verbose("Output from UserExit " + userExitName + " is :" + getString(out));
            }

            return out;
        } catch (YFSUserExitException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            if (this.handleException) {
                throw this.getUserExitException(e);
            } else {
                throw e;
            }
        } finally {
            // The cleanup matches the other methods, so the statistics record both successful and
            // failed tag-number calls.
            long endTime = System.currentTimeMillis();
            this.releaseLock(env);
            YFCStatisticsContext oCtx = YFCStatisticsContextFactory.getContext(userExitName);
            this.restoreStatePostUE(env, state);
            cat.endTimer(userExitName);
            YFCLogRegistry.remove("UE", userExitName);
            oCtx.addToStatistic("Invocations", endTime - startTime);
            if ("AGENTS".equals(YFCLogRegistry.getCurrentGroup())) {
                oCtx.setType("AGENT");
            } else {
                oCtx.setType("API");
            }

            oCtx.notifyCollector();
        }
    }
}
