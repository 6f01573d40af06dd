/*
 * Reference-counted cache that maps file names to fixed slots for images, slices and two database
 * kinds. useData bumps the count on a hit, or finds a free slot, opens the resource and records
 * the name with a use count. unuseData looks the name up by type and slot, decrements the count
 * and frees the slot when it reaches zero. Image slot i is core image number imgStartNum + i, and
 * a slice shares the slot index of the image it is built on. release nulls every buffer, so init
 * must run again before further use.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Core;
import com.pelreren.fw.Log;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_SLICE = 1;
    public static final int TYPE_SOUND = 2;
    public static final int TYPE_DB = 3;
    public static final int TYPE_DBS = 4;

    private Core core;
    /**
     * First core image number used; slot i maps to imgStartNum + i.
     */
    public int imgStartNum;
    public int imgMaxNum;
    public int sndStartNum;
    public int sndMaxNum;
    public int dbStartNum;
    public int dbMaxNum;

    /**
     * -1 marks a free image slot; otherwise it holds the core image number.
     */
    public int bufferImage[];
    /**
     * Sized like bufferImage because a slice lives at its image's slot index.
     */
    public Slice bufferSlice[];
    public Db bufferDb[];
    public Dbs bufferDbs[];

    /**
     * Keyed by file name, so a name holds at most one record whatever type it was requested as.
     */
    public HashMap<String, DataCache.CacheRecord> cacheTable;

    public DataCache(Core core, int imgStartNum, int imgMaxNum, int sndStartNum, int sndMaxNum) {
        // Without db arguments the db range starts at 0 with one slot.
        this.init(core, imgStartNum, imgMaxNum, sndStartNum, sndMaxNum, 0, 1);
    }

    public DataCache(Core core, int imgStartNum, int imgMaxNum, int sndStartNum, int sndMaxNum, int dbStartNum, int dbMaxNum) {
        this.init(core, imgStartNum, imgMaxNum, sndStartNum, sndMaxNum, dbStartNum, dbMaxNum);
    }

    public void init(Core core, int imgStartNum, int imgMaxNum, int sndStartNum, int sndMaxNum, int dbStartNum, int dbMaxNum) {
        this.core = core;
        this.imgStartNum = imgStartNum;
        this.imgMaxNum = imgMaxNum;
        this.sndStartNum = sndStartNum;
        this.sndMaxNum = sndMaxNum;
        this.dbStartNum = dbStartNum;
        this.dbMaxNum = dbMaxNum;
        this.bufferImage = new int[this.imgMaxNum];
        this.bufferSlice = new Slice[this.imgMaxNum];
        this.bufferDb = new Db[this.dbMaxNum];
        this.bufferDbs = new Dbs[this.dbMaxNum];

        int i;
        for(i = 0; i < this.bufferImage.length; ++i) {
            this.bufferImage[i] = -1;
        }

        for(i = 0; i < this.bufferSlice.length; ++i) {
            this.bufferSlice[i] = null;
        }

        for(i = 0; i < this.bufferDb.length; ++i) {
            this.bufferDb[i] = null;
        }

        for(i = 0; i < this.bufferDbs.length; ++i) {
            this.bufferDbs[i] = null;
        }

        this.cacheTable = new HashMap<>();
    }

    public void release() {
        int i;
        this.cacheTable.clear();
        this.cacheTable = null;

        // Closes every image number in the range, used or not, before dropping the array.
        for(i = 0; i < this.bufferImage.length; ++i) {
            this.releaseImage(i);
        }

        this.bufferImage = null;

        for(i = 0; i < this.bufferSlice.length; ++i) {
            this.releaseSlice(i);
        }

        this.bufferSlice = null;

        for(i = 0; i < this.bufferDb.length; ++i) {
            this.releaseDb(i);
        }

        this.bufferDb = null;

        for(i = 0; i < this.bufferDbs.length; ++i) {
            this.releaseDbs(i);
        }

        this.bufferDbs = null;
    }

    private void releaseImage(int idx) {
        this.core.closeImage(this.imgStartNum + idx);
        this.bufferImage[idx] = -1;
    }

    private void releaseSlice(int idx) {
        if (this.bufferSlice[idx] != null) {
            this.bufferSlice[idx].release();
            this.bufferSlice[idx] = null;
        }

    }

    private void releaseDb(int idx) {
        if (this.bufferDb[idx] != null) {
            this.bufferDb[idx].release();
            this.bufferDb[idx] = null;
        }

    }

    private void releaseDbs(int idx) {
        if (this.bufferDbs[idx] != null) {
            this.bufferDbs[idx].release();
            this.bufferDbs[idx] = null;
        }

    }

    /**
     * Linear scan for a record matching both type and slot; returns "" when none matches, and
     * unuseData then does nothing.
     */
    public String getFileName(int type, int idx) {
        String ret = "";

        for(Map.Entry<String, CacheRecord> e : this.cacheTable.entrySet()) {
            if (e.getValue().type == type && e.getValue().idx == idx) {
                ret = e.getKey();
            }
        }

        return ret;
    }

    public int getImage(int idx) {
        return this.bufferImage[idx];
    }

    public Slice getSlice(int idx) {
        return this.bufferSlice[idx];
    }

    public Db getDb(int idx) {
        return this.bufferDb[idx];
    }

    public Dbs getDbs(int idx) {
        return this.bufferDbs[idx];
    }

    /**
     * Returns the slot index, or -1 when no slot is free or the open fails.
     */
    public int useData(int type, String fileName) {
        int idx;
        // A hit returns the stored slot whatever type is passed; the type only decides the extra
        // increment below.
        if (this.cacheTable.containsKey(fileName)) {
            this.cacheTable.get(fileName).use++;
            // A slice counts two uses per call, matched by the double decrement in unuseData.
            if (type == TYPE_SLICE) {
                this.cacheTable.get(fileName).use++;
            }

            Log.i(String.format("[DataCache::useData] データキャッシュに %s（type:%d）は登録済みです。利用を加算しました。 (%d)", fileName, type, this.cacheTable.get(fileName).use));
            idx = this.cacheTable.get(fileName).idx;
        } else {
            Log.i(String.format("[DataCache::useData] データキャッシュに %s（type:%d）は登録されていません", fileName, type));
            idx = -1;
            int i;
            switch(type) {
                case TYPE_IMAGE:
                    for(i = 0; i < this.bufferImage.length; ++i) {
                        if (this.bufferImage[i] == -1) {
                            idx = i;
                            break;
                        }
                    }

                    if (idx != -1) {
                        // The slot is marked used only if the core opens the file; otherwise idx
                        // returns to -1 and nothing is registered.
                        if (this.core.openImage(this.imgStartNum + idx, fileName)) {
                            this.bufferImage[idx] = this.imgStartNum + idx;
                        } else {
                            idx = -1;
                        }
                    }
                    break;
                case TYPE_SLICE:
                    // The recursive call opens the image first; the slice is then built on that
                    // same image number and slot index.
                    idx = this.useData(TYPE_IMAGE, fileName);
                    if (idx != -1) {
                        this.bufferSlice[idx] = new Slice(this.core);
                        this.bufferSlice[idx].openData(this.imgStartNum + idx, fileName);
                    }
                    break;
                case TYPE_DB:
                    for(i = 0; i < this.bufferDb.length; ++i) {
                        if (this.bufferDb[i] == null) {
                            idx = i;
                            break;
                        }
                    }

                    if (idx != -1) {
                        this.bufferDb[idx] = new Db(this.core, fileName);
                    }
                    break;
                case TYPE_DBS:
                    for(i = 0; i < this.bufferDbs.length; ++i) {
                        if (this.bufferDbs[i] == null) {
                            idx = i;
                            break;
                        }
                    }

                    if (idx != -1) {
                        this.bufferDbs[idx] = new Dbs(this.core, fileName);
                    }
                case TYPE_SOUND:
            }

            if (idx != -1) {
                // put replaces any record with the same name, so after a slice miss the image
                // record made by the recursive call is overwritten by this slice record with use
                // 1.
                this.cacheTable.put(fileName, new CacheRecord());
                this.cacheTable.get(fileName).idx = idx;
                this.cacheTable.get(fileName).type = type;
                this.cacheTable.get(fileName).use++;
                Log.i(String.format("[DataCache::useData] データキャッシュに %s（type:%d）を登録しました。", fileName, type));
            }
        }

        return idx;
    }

    /**
     * Frees only when the count falls to zero or below; a slice releases both its image number and
     * its Slice object.
     */
    public void unuseData(int type, int idx) {
        String fileName = this.getFileName(type, idx);
        if ((fileName.compareTo("") != 0)) {
            this.cacheTable.get(fileName).use--;
            if (type == TYPE_SLICE) {
                this.cacheTable.get(fileName).use--;
            }

            Log.i(String.format("[DataCache::unuseData] データキャッシュに %s（type:%d）の利用を減算します 使用:%d", fileName, type, this.cacheTable.get(fileName).use));
            if (this.cacheTable.get(fileName).use <= 0) {
                Log.i(String.format("[DataCache::unuseData] データキャッシュに %s（type:%d）を解放しました", fileName, type));
                this.cacheTable.remove(fileName);
                switch(type) {
                    case TYPE_IMAGE:
                        this.releaseImage(idx);
                        break;
                    case TYPE_SLICE:
                        this.releaseImage(idx);
                        this.releaseSlice(idx);
                        break;
                    case TYPE_DB:
                        this.releaseDb(idx);
                        break;
                    case TYPE_DBS:
                        this.releaseDbs(idx);
                }
            }
        }

    }

    public void unuseDataAll() {
    }

    public void resetData() {
    }

    public void printDebug() {
        Log.d("-------------------------------------------------------------");
        Log.d("[DataCache::printDebug]");

        for(Map.Entry<String, CacheRecord> e : this.cacheTable.entrySet()) {
            String key = e.getKey();
            int type = e.getValue().type;
            int idx = e.getValue().idx;
            int use = e.getValue().use;
            Log.d(String.format("  name：%-32s  type:%d idx:%d use:%d", key, type, idx, use));
        }

        Log.d("-------------------------------------------------------------");
    }

    /**
     * Inner record; idx and type stay -1 until useData fills them in.
     */
    public class CacheRecord {
        public int idx = -1;
        public int type = -1;
        public int use = 0;

        CacheRecord() {
        }
    }
}
