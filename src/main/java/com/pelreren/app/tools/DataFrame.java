/*
 * Tracks which cache entries one owner holds, as up to max positions each storing a cache slot and
 * its type. loadData swaps a position's entry by releasing the old one and acquiring the new one
 * from the DataCache. release gives every held entry back. init must run before loading, since the
 * arrays are null until then.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Core;
import com.pelreren.fw.Log;

public class DataFrame {
    protected Core core;
    protected int max;

    protected boolean isRelease;

    protected DataCache dataCache;
    private int[] idx;
    private int[] type;

    public DataFrame(Core core) {
        this.core = core;
        // Uses the application's shared cache; the other constructor takes one explicitly.
        this.dataCache = core.getApp().getDataCache();

        idx = null;
        type = null;
        isRelease = true;
    }
    public DataFrame(Core core, DataCache dataCache) {
        this.core = core;
        this.dataCache = dataCache;

        idx = null;
        type = null;
        isRelease = true;
    }

    public boolean init(int max) {
        idx = new int[max];
        type = new int[max];

        for (int i = 0; i < max; i++) {
            idx[i] = -1;
            type[i] = -1;
        }

        this.max = max;

        isRelease = false;
        return true;
    }

    public void release() {
        // The null check makes release before init, or a second release, do nothing.
        for (int i = 0; idx != null && i < max; i++) {
            if (idx[i] != -1) {
                dataCache.unuseData(type[i], idx[i]);
            }
        }

        if (idx != null) {
            idx = null;
        }

        if (type != null) {
            type = null;
        }

        isRelease = true;
    }
    public int getId(int index) {
        return idx[index];
    }

    public int loadData(int index, int type, String fileName) {
        return loadData(index, type, fileName, "");
    }
    /**
     * Returns the cache slot or -1; an empty file name returns -1 and leaves the position
     * untouched.
     */
    public int loadData(int index, int type, String fileName, String addFileName) {
        int retIdx = -1;
        int empty_id;

        if (fileName.length() == 0) {
            retIdx = -1;
        } else {
            // This check only logs; an out-of-range index still reaches the array access in
            // unloadData.
            if((max <= index) || (index < 0)) {
                Log.w(String.format("[DataFrame::loadData] [ERROR!!] idx が不正な値です！: %d (max: %d)", index, max));
            }

            // 空き
            empty_id = index;
            // The old entry is released before loading, so if loading fails the position is left
            // empty rather than keeping its previous data.
            unloadData(empty_id);

            retIdx = dataCache.useData(type, fileName);

            Log.i("[DataFrame::loadData] : データを読み込みます. " + fileName);

            if (retIdx == -1) {
                Log.e("[DataFrame::loadData] : 読み込みに失敗");
                retIdx = -1;
            } else {
                idx[empty_id] = retIdx;
                this.type[empty_id] = type;
            }
        }
        return retIdx;
    }

    public void unloadData(int index) {
        if (idx[index] != -1) {
            dataCache.unuseData(type[index], idx[index]);
            idx[index] = -1;
        }
    }

    /**
     * index here is a cache slot, not a position: unloads the first position holding that slot
     * with the given type; -1 does nothing.
     */
    public void unloadData(int index, int type) {
        if (index != -1) {
            for (int i = 0; i < max; i++) {
                if ((idx[i] == index) && (this.type[i] == type)) {
                    unloadData(i);
                    break;
                }
            }
        }
    }

    void printDebug() {
        Log.d("-------------------------------------------------------------");
        Log.d("[DataFrame::printDebug]");
        for (int i = 0; i < max; i++) {
            Log.d(String.format("    [%d] name:%-24s type:%d idx:%d", i, dataCache.getFileName(type[i], idx[i]), type[i], idx[i]));
        }
        Log.d("-------------------------------------------------------------");
    }
}
