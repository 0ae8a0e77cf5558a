package ru.talvovan.app_288000059642.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MenuRowHolder;

/**
 * Drives the repeating icon animations of the app from one main-thread timer. Targets are
 * registered by animation type: 111 swings an alarm clock, 222 pulses a typing mark, 333 blinks a
 * badge and 444 spins a loading image. A target is a View, or a list row holder whose layout is
 * animated. The timer runs only while some target is registered, and targets whose owner activity
 * has finished are dropped.
 */
public class IconAnimator
{
    private static final int TICK_MS = 100;

    private static class Target
    {
        final String tag;
        final Object owner;

        Target(String tag, Object owner)
        {
            this.tag = tag;
            this.owner = owner;
        }
    }

    private static final HashMap<Integer, LinkedHashMap<Object, Target>> targets = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean running = false;
    private static int frame = 0;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    /**
     * Adds (add=true) or removes the target for the animation type. Adding returns the number of
     * targets of the type after the call, or 0 when the target was already there. Removing returns
     * 0 when the target was there and -1 otherwise. A null target gives -1.
     */
    public static int registerTarget(int type, Object target, boolean add, String tag, Object owner)
    {
        if (target == null) return -1;
        int result;
        synchronized (targets)
        {
            LinkedHashMap<Object, Target> set = targets.get(type);
            if (add)
            {
                if (set == null)
                {
                    set = new LinkedHashMap<>();
                    targets.put(type, set);
                }
                if (set.containsKey(target)) return 0;
                set.put(target, new Target(tag, owner));
                result = set.size();
            }
            else
            {
                if (set == null || set.remove(target) == null) return -1;
                result = 0;
            }
        }
        if (add) start();
        else reset(type, target);
        return result;
    }

    /** Removes every given target of the type. */
    public static void removeTargets(int type, Collection<Object> list, String tag)
    {
        if (list == null) return;
        for (Object target : new ArrayList<>(list))
        {
            registerTarget(type, target, false, tag, null);
        }
    }

    private static void start()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running) return;
                running = true;
                handler.postDelayed(tick, TICK_MS);
            }
        });
    }

    private static void step()
    {
        frame++;
        boolean any = false;
        ArrayList<Object[]> dropped = new ArrayList<>();
        synchronized (targets)
        {
            for (Map.Entry<Integer, LinkedHashMap<Object, Target>> e : targets.entrySet())
            {
                Iterator<Map.Entry<Object, Target>> it = e.getValue().entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<Object, Target> t = it.next();
                    Object owner = t.getValue().owner;
                    if (owner instanceof Activity && ((Activity) owner).isFinishing())
                    {
                        it.remove();
                        dropped.add(new Object[]{e.getKey(), t.getKey(), t.getValue().tag});
                        continue;
                    }
                    any = true;
                    apply(e.getKey(), viewOf(t.getKey()));
                }
            }
        }
        for (Object[] d : dropped)
        {
            AppLogger.logInfo("ICONANIM", "owner finished, dropped " + d[2]);
            reset((Integer) d[0], d[1]);
        }
        if (any) handler.postDelayed(tick, TICK_MS);
        else running = false;
    }

    private static View viewOf(Object target)
    {
        if (target instanceof View) return (View) target;
        if (target instanceof ItemHolder) return ((ItemHolder) target).layout;
        if (target instanceof MenuRowHolder) return ((MenuRowHolder) target).container;
        return null;
    }

    private static void apply(int type, View v)
    {
        if (v == null) return;
        switch (type)
        {
            case 111: // the clock swings around its center: 0, 15, 0, -15 degrees
                v.setPivotX(v.getWidth() / 2f);
                v.setPivotY(v.getHeight() / 2f);
                int phase = frame % 4;
                v.setRotation(phase == 1 ? 15f : phase == 3 ? -15f : 0f);
                break;
            case 222: // fades from full to a third and back over ten ticks
                int p = frame % 10;
                v.setAlpha(0.33f + 0.67f * Math.abs(5 - p) / 5f);
                break;
            case 333: // on for five ticks, dimmed for five
                v.setAlpha((frame / 5) % 2 == 0 ? 1f : 0.3f);
                break;
            case 444: // a full turn every twelve ticks
                v.setPivotX(v.getWidth() / 2f);
                v.setPivotY(v.getHeight() / 2f);
                v.setRotation((frame % 12) * 30f);
                break;
            default:
                break;
        }
    }

    private static void reset(final int type, final Object target)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View v = viewOf(target);
                if (v == null) return;
                if (type == 222 || type == 333) v.setAlpha(1f);
                else v.setRotation(0f);
            }
        });
    }
}
