/*
 * Builds a drawable from a semicolon-separated text spec and keeps it in a soft cache. An argument
 * starting with @ switches the resource folder, which is mipmap by default. An argument starting
 * with $ hands the rest of the spec to a named loader in DrawableUtils. Plain names load
 * resources, and several plain names stack into a LayerDrawable. Equality and hashing use the spec
 * string alone.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class DrawableSpec
{
    private SoftReference<Drawable> cachedDrawable = null;
    private String spec;

    public DrawableSpec(String spec)
    {
        this.spec=spec;
    }

    private Drawable buildDrawable()
    {
        String folder = "mipmap";
        String argArr[] = spec.split(";");

        // index of the first argument after the last folder switch
        int start = 0;

        for (int argNo=0; argNo<argArr.length; argNo++)
        {
            String arg = argArr[argNo];
            char cmd = StringUtils.firstChar(arg);

            switch (cmd)
            {
                case '$': {
                    DrawableUtils.MethodResourceLoader rl = DrawableUtils.methodLoaders.get(arg);
                    if (rl == null) return DrawableUtils.errorDrawable(
                            "reLoadFromResource no method folder="+String.valueOf(folder)+" name="+String.valueOf(spec));
                    // The loader gets the whole spec, the folder in effect and the index of the
                    // argument after the $ name, and its result is returned as it is.
                    return rl.load(spec, folder, argArr, argNo+1);
                }

                case '@': folder = arg.substring(1);
                    start = argNo+1;
                    continue;
            }

            // A plain argument that is also the last one loads as a single drawable.
            if (argArr.length-argNo==1)
            {
                return DrawableUtils.loadDrawable(arg, folder);
            }

            // several layers: build them from the first argument after the last folder switch
            ArrayList<Drawable> lst = new ArrayList<>();
            // The outer loop returns at its first plain argument, so start equals argNo here and
            // that argument is always the first layer.
            for (int id=start; id<argArr.length; id++)
            {
                Drawable d = null;
                boolean needAdd = true;
                boolean needBreak=false;
                String layerArg = argArr[id];
                char layerCmd = StringUtils.firstChar(layerArg);
                switch (layerCmd)
                {
                    case '$':
                        DrawableUtils.MethodResourceLoader rl = DrawableUtils.methodLoaders.get(layerArg);
                        if (rl == null) d = DrawableUtils.errorDrawable(
                                "reLoadFromResource no method folder="+String.valueOf(folder)+" name="+String.valueOf(spec));
                        else
                            d = rl.load(spec, folder, argArr, id+1);
                        // A $ loader takes every argument after it, so its drawable is the last
                        // layer.
                        needBreak=true;
                        break;

                    case '@':
                        folder = layerArg.substring(1);

                        // A folder switch applies to the layers after it and adds no layer itself.
                        needAdd=false;
                        break;

                    default:
                        break;
                }

                if (needAdd)
                {
                    if (d==null) d = DrawableUtils.loadDrawable(layerArg, folder);
                    lst.add(d);
                }

                if (needBreak) break;
            }

            if (lst.size()>0) return new LayerDrawable(lst.toArray(
                    new Drawable[lst.size()]));
        }

        // Reached only when every argument is a folder switch, e.g. "@drawable".
        return DrawableUtils.errorDrawable(
                "reLoadFromResource folder="+String.valueOf(folder)+" name="+String.valueOf(spec));
    }

    public Drawable getDrawable()
    {
        // The garbage collector may clear the soft reference under memory pressure; the drawable
        // is then rebuilt and cached again.
        Drawable d = (cachedDrawable==null) ? null : cachedDrawable.get();
        if (d==null)
        {
            d = buildDrawable();
            cachedDrawable = new SoftReference<>(d);
        }

        return d;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this==o) return true;
        if (o==null) return false;
        // The classes must match exactly, so an instance of a subclass never equals a
        // DrawableSpec.
        if (!(DrawableSpec.class.equals(o.getClass()))) return false;

        return spec.equals(((DrawableSpec)o).spec);
    }

    @Override
    public int hashCode() {
        return spec.hashCode();
    }
}
