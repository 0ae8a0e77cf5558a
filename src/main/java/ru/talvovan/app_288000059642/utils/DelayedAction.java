package ru.talvovan.app_288000059642.utils;

/**
 * Отложенное действие: по истечении заданной задержки вызывает {@link Listener#onTriggered(DelayedAction)}.
 * Использует {@link WakeLockJobQueue}.
 */
public class DelayedAction {

    /**
     * volatile, and read once into a local in dispatch, so a change from another thread cannot
     * null it between the check and the call.
     */
    private volatile Listener listener;
    private Runnable action = null;

    /**
     * Действие по срабатыванию таймера вызывает {@link Listener#onTriggered(DelayedAction)}
     */
    protected void dispatch() {
        Listener el = this.listener;
        if (el != null)
            el.onTriggered(this);
    }

    /**
     * One Runnable is created and reused for every call. The delay is passed to WakeLockJobQueue
     * as is.
     */
    public void schedule(final int delay) {
        if (this.action == null) {
            this.action = new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            };
        }
        WakeLockJobQueue.addDelayedJob(this.action, delay);
    }

    /**
     * Немедленный запуск действия
     */
    protected void fire() {
        // Runs on the calling thread straight away, without any delay.
        dispatch();
    }

    /**
     * Подписчик на срабатывание действия.
     */
    public interface Listener {
        void onTriggered(DelayedAction action);
    }
}
