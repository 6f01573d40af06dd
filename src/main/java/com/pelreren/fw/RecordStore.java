/*
 * Stores named byte records inside one file, laid out like a small file system. The file begins
 * with a 16-byte header of four little-endian ints: record count, name field size, block size and
 * block count. One entry per record follows, holding its size, its first block and a
 * length-prefixed name. Then comes a table of 2-byte next-block links, and the data blocks start
 * at dataOffset. init loads this layout into the arrays, or creates it. saveRecord and
 * deleteRecord change the arrays and then call flushRecord to rewrite everything before the data.
 * loadRecord follows a record's block chain, and init must run before any other method.
 */
package com.pelreren.fw;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * レコードストア
 * 実際はファイルの読み込み
 */
public class RecordStore {
  /** レコードの最大数 */
  private static final int MAX_RECORD = 80;
  /** ストアファイル全体の最大サイズ */
  private static final int RECORD_SIZE = 1024 * 40;
  /** レコード名の最大バイト数 */
  private static final int RECORD_FNAME_SIZE = 16;
  /** データブロックの大きさ */
  private static final int RECORD_BLOCK_SIZE = 1024;

  /** データの始まりまでのオフセット値 */
  private int dataOffset;
  /** ファイル名 */
  private String name;
  /** 内部のレコード数 */
  private int recordCount;
  /** ファイル名バッファ長 */
  private int nameSize;
  /** 1ブロックの物理サイズ */
  private int blockSize;
  /** ブロック数 */
  private int blockCount;

  /** レコード配列（レコードのサイズ） */
  int[] gRecHdSize = null;
  /** レコード配列（ブロック番号） */
  int[] gRecHdBlock = null;
  /** レコード配列（レコード名） */
  String[] gRecHdName = null;
  /** ブロックテーブル（次のデータブロック番号） */
  short[] gRecBkTable = null;

  /**
   * 初期化処理
   * @param name ファイル名
   * @return 成功した場合true、例外が発生した場合false
   */
  public boolean init(String name) {
    boolean ret = false;
    Log.v("[RecordStore::init] " + name);
    this.name = name;
    boolean is_exist = false;
    File file = new File(name);
    is_exist = file.exists();

    DataInputStream is = null;
    // ret turns false only in the two catch blocks below.
    ret = true;
    try {
      if(!is_exist) {
        Log.v("[RecordStore::init] \u30ec\u30b3\u30fc\u30c9\u30b9\u30c8\u30a2\u30d5\u30a1\u30a4\u30eb\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002\u521d\u671f\u5316\u3057\u307e\u3059\u3002");
        // A new file gets the default layout, where blockCount = (40960 - (80*25 + 20)) / 1026 =
        // 38940 / 1026 = 37 blocks, each costing 1024 data bytes plus a 2-byte table entry.
        recordCount = MAX_RECORD;
        nameSize = RECORD_FNAME_SIZE;
        blockSize = RECORD_BLOCK_SIZE;
        blockCount = (RECORD_SIZE - (recordCount * (nameSize+9) + 20)) / (blockSize+2);
      }
      else {
        Log.v("[RecordStore::init] \u30ec\u30b3\u30fc\u30c9\u30b9\u30c8\u30a2\u30d5\u30a1\u30a4\u30eb\u3092\u8aad\u307f\u8fbc\u307f\u307e\u3059\u3002");
        is = new DataInputStream(new FileInputStream(file));
        // Each header int is four bytes with the lowest byte first, so it is assembled by hand;
        // DataInputStream.readInt would read the highest byte first. flushRecord writes the bytes
        // in this same order.
        recordCount = is.read() & 0xFF;
        recordCount |= (is.read() & 0xFF) << 8;
        recordCount |= (is.read() & 0xFF) << 16;
        recordCount |= (is.read() & 0xFF) << 24;
        nameSize = is.read() & 0xFF;
        nameSize |= (is.read() & 0xFF) << 8;
        nameSize |= (is.read() & 0xFF) << 16;
        nameSize |= (is.read() & 0xFF) << 24;
        blockSize = is.read() & 0xFF;
        blockSize |= (is.read() & 0xFF) << 8;
        blockSize |= (is.read() & 0xFF) << 16;
        blockSize |= (is.read() & 0xFF) << 24;
        blockCount = is.read() & 0xFF;
        blockCount |= (is.read() & 0xFF) << 8;
        blockCount |= (is.read() & 0xFF) << 16;
        blockCount |= (is.read() & 0xFF) << 24;
      }

      // Data block i starts at dataOffset + blockSize * i; with the defaults, dataOffset = 80*25 +
      // 20 + 37*2 = 2094.
      dataOffset = recordCount * (nameSize+9) + 20 + blockCount * 2;

      gRecHdSize = new int[recordCount];
      gRecHdBlock = new int[recordCount];
      gRecHdName = new String[recordCount];
      gRecBkTable = new short[blockCount];

      // Each name field is one length byte followed by nameSize bytes of name.
      byte[] record_fname = new byte[nameSize+1];

      if(is_exist) {
        for(int i=0; i<recordCount; i++) {
          gRecHdSize[i] = is.read() & 0xFF;
          gRecHdSize[i] |= (is.read() & 0xFF) << 8;
          gRecHdSize[i] |= (is.read() & 0xFF) << 16;
          gRecHdSize[i] |= (is.read() & 0xFF) << 24;
          gRecHdBlock[i] = is.read() & 0xFF;
          gRecHdBlock[i] |= (is.read() & 0xFF) << 8;
          gRecHdBlock[i] |= (is.read() & 0xFF) << 16;
          gRecHdBlock[i] |= (is.read() & 0xFF) << 24;
          // The first byte gives how many following bytes form the name, so an all-zero field from
          // an empty slot reads back as the empty string.
          is.read(record_fname, 0, record_fname.length);
          gRecHdName[i] = new String(record_fname, 1, record_fname[0]);
          if(gRecHdSize[i] != 0) {
            Log.v("[RecordStore::init] " + gRecHdName[i] + " / " + gRecHdSize[i]);
          }
        }

        for(int i=0; i<blockCount; i++) {
          // Table entries are 2-byte little-endian shorts: 0 marks a free block, -1 (stored as
          // 0xFF 0xFF) ends a chain, and any other value is the next block of the same record.
          gRecBkTable[i] = (short) (is.read() & 0xFF);
          gRecBkTable[i] |= (short) ((is.read() & 0xFF) << 8);
        }
      }
      else {
        // A failed create is only logged; flushRecord below still writes the empty layout through
        // RandomAccessFile in rw mode, which creates the file when it is absent.
        if(!file.createNewFile()) {
          Log.v("[RecordStore::init] \u30d5\u30a1\u30a4\u30eb\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }

        for(int i=0; i<recordCount; i++) {
          gRecHdSize[i] = 0;
          gRecHdBlock[i] = 0;
          gRecHdName[i] = null;
        }
        for(int i=0; i<blockCount; i++) {
          gRecBkTable[i] = 0;
        }

        // Writing the empty tables now means later runs take the is_exist branch and read them
        // back.
        flushRecord();
      }
    }
    catch(FileNotFoundException e) {
      ret = false;
      Log.w("[RecordStore::init] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
      e.printStackTrace();
    }
    catch(IOException e) {
      ret = false;
      Log.w("[RecordStore::init] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
      e.printStackTrace();
    }
    finally {
      try {
        // For a new file, is is still null, so this close throws and the empty catch absorbs it.
        is.close();
      }
      catch(Exception ee) {}
    }

    return ret;
  }
  /**
   * 解放処理
   */
  public void release() {
    // Only the arrays are dropped, so init has to run again before any record is used.
    gRecHdSize = null;
    gRecHdBlock  = null;
    gRecHdName  = null;
    gRecBkTable  = null;
  }

  /**
   * レコードファイル部分の上書き
   * @return 成功した場合true、失敗した場合false
   */
  public boolean flushRecord() {
    boolean ret = false;
    Log.v("[RecordStore::flushRecord] " + name);
    File file = new File(name);
    RandomAccessFile raf;
    try {
      // Mode rw opens without truncating, so writing from offset 0 replaces only the header,
      // entries and table, and the data blocks from dataOffset on stay in place.
      raf = new RandomAccessFile(file, "rw");
    }
    catch(IOException e) {
      ret = false;
      return ret;
    }

    try {
      raf.write(recordCount & 0xFF);
      raf.write((recordCount >> 8) & 0xFF);
      raf.write((recordCount >> 16) & 0xFF);
      raf.write((recordCount >> 24) & 0xFF);
      raf.write(nameSize & 0xFF);
      raf.write((nameSize >> 8) & 0xFF);
      raf.write((nameSize >> 16) & 0xFF);
      raf.write((nameSize >> 24) & 0xFF);
      raf.write(blockSize & 0xFF);
      raf.write((blockSize >> 8) & 0xFF);
      raf.write((blockSize >> 16) & 0xFF);
      raf.write((blockSize >> 24) & 0xFF);
      raf.write(blockCount & 0xFF);
      raf.write((blockCount >> 8) & 0xFF);
      raf.write((blockCount >> 16) & 0xFF);
      raf.write((blockCount >> 24) & 0xFF);

      byte[] record_fname = new byte[nameSize+1];
      for(int i=0; i<recordCount; i++) {
        raf.write(gRecHdSize[i] & 0xFF);
        raf.write((gRecHdSize[i] >> 8) & 0xFF);
        raf.write((gRecHdSize[i] >> 16) & 0xFF);
        raf.write((gRecHdSize[i] >> 24) & 0xFF);
        raf.write(gRecHdBlock[i] & 0xFF);
        raf.write((gRecHdBlock[i] >> 8) & 0xFF);
        raf.write((gRecHdBlock[i] >> 16) & 0xFF);
        raf.write((gRecHdBlock[i] >> 24) & 0xFF);

        // The reused buffer is cleared for each entry so that an unnamed slot, or a name shorter
        // than the previous entry's, leaves zeros rather than old bytes.
        for(int j=0; j<record_fname.length; j++) {
          record_fname[j] = (byte) 0x00;
        }

        if(gRecHdName[i] != null) {
          byte[] bytes = gRecHdName[i].getBytes();
          // The length byte counts encoded bytes, not characters; saveRecord rejects names longer
          // than nameSize bytes, so the copy fits the field.
          record_fname[0] = (byte) bytes.length;
          for(int j=0; j<bytes.length; j++) {
            record_fname[j+1] = bytes[j];
          }
        }
        raf.write(record_fname, 0, record_fname.length);
      }

      for(int i=0; i<blockCount; i++) {
        raf.write(gRecBkTable[i] & 0xFF);
        raf.write((gRecBkTable[i] >> 8) & 0xFF);
      }

      ret = true;
    }
    catch(Exception e) {
      ret = false;
      Log.i("[RecordStore::flushRecord] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
      e.printStackTrace();
    }
    finally {
      try {
        raf.close();
      }
      catch(Exception e) {}
    }

    return ret;
  }

  /**
   * レコードの保存
   * @param name 保存するレコードファイル名
   * @param data データ
   * @return 成功した場合true、失敗（空きがない場合等）した場合false
   */
  public boolean saveRecord(String name, byte[] data) {
    return saveRecord(name, data, 0, data.length);
  }

  /**
   * レコードの保存
   * @param name 保存するレコードファイル名
   * @param data データ
   * @param s データの開始位置
   * @param l データの長さ
   * @return 成功した場合true、失敗（空きがない場合等）した場合false
   */
  public boolean saveRecord(String name, byte[] data, int s, int l) {
    Log.v("[RecordStore::saveRecord]" + name);
    File file = new File(this.name);
    RandomAccessFile raf = null;
    boolean ret = true;
    int hid = -1;
    int bnum;
    int cnum;

    // A name must fit the fixed name field that flushRecord writes.
    if(name.getBytes().length > nameSize) {
      return false;
    }
    // Free blocks, counting those a record with the same name would free, must hold the data
    // before that record is removed.
    int free = 0;
    for(int i=0; i<blockCount; i++) {
      if(gRecBkTable[i] == 0) {
        free++;
      }
    }
    for(int i=0; i<recordCount; i++) {
      if(gRecHdName[i] != null && gRecHdName[i].equals(name)) {
        // A record holds its size rounded up to whole blocks, e.g. 2500 bytes in 1024-byte blocks
        // hold 3.
        free += (gRecHdSize[i] + blockSize - 1) / blockSize;
        break;
      }
    }
    // The needed count is l rounded up the same way; l = 0 needs none, so an empty record passes
    // even when no block is free.
    if(free < (l + blockSize - 1) / blockSize) {
      return false;
    }

    // The old record is dropped without a flush so that its blocks and slot are free in memory;
    // the single flushRecord after the write stores the removal and the new entry together.
    deleteRecord(name, false);

    for(int i=0; i<recordCount; i++) {
      // A slot is free when it has no name (a freed slot loads from the file with the name ""), so
      // a record saved with length 0 keeps its slot.
      if(gRecHdName[i] == null || gRecHdName[i].length() == 0) {
        hid = i;
        break;
      }
    }

    if(hid < 0) {
      ret = false;
      return ret;
    }

    try {
      raf = new RandomAccessFile(file, "rw");
    }
    catch(IOException e) {
      Log.v("[RecordStore::saveRecord] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
      e.printStackTrace();
      ret = false;
      return ret;
    }

    try {
      // bnum is the number of blocks the data needs, e.g. l = 2500 gives bnum = 3, and the loop
      // below writes 1024, 1024 and 452 bytes into the first three free blocks.
      bnum = (l + blockSize - 1) / blockSize;
      int sbk = -1;
      cnum = 0;
      int size = l;
      // Data is written into each free block in turn until it runs out; data of length 0 takes
      // no block and keeps sbk at -1.
      for(int i=0; i<blockCount && size>0; i++) {
        if(gRecBkTable[i] == 0) {
          if(sbk < 0) {
            sbk = i;
          }

          // Each block is written at its own file position, while cnum moves the source offset
          // forward one block per written block, starting from s.
          raf.seek(dataOffset + blockSize * i);
          if(size >= blockSize) {
            raf.write(data, blockSize * cnum + s, blockSize);
          }
          else {
            raf.write(data, blockSize * cnum + s, size);
          }

          size -= blockSize;
          cnum++;
        }
      }
      if(cnum < bnum) {
        ret = false;
        return ret;
      }

      gRecHdSize[hid] = l;
      gRecHdBlock[hid] = sbk;
      gRecHdName[hid] = name;

      // The chain is built over the same free blocks the write loop used, starting at sbk, the
      // first of them; each links to the next free block after it, so no link is ever 0 and none
      // can read as free.
      cnum = 0;
      int lbk = -1;
      for(int i=sbk; i<blockCount && cnum<bnum; i++) {
        if(gRecBkTable[i] == 0) {
          if(lbk >= 0) {
            gRecBkTable[lbk] = (short) i;
          }
          lbk = i;
          cnum++;
        }
      }
      // The last block gets -1 to end the chain; with l = 0 both loops skip, lbk stays -1 and the
      // entry keeps first block -1.
      if(lbk >= 0) {
        gRecBkTable[lbk] = -1;
      }

      // The data handle is closed before flushRecord opens the file again; the second close in
      // finally then has no effect.
      raf.close();
      ret = flushRecord();
    }
    catch(IOException e) {
      Log.v("[RecordStore::saveRecord] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
      e.printStackTrace();
      ret = false;
    }
    finally {
      try {
        raf.close();
      }
      catch(Exception e) {
      }
    }

    return ret;
  }

  /**
   * レコードの読み込み
   * @param name 読み込むレコード名
   * @return データ、存在しない場合nullを返す
   */
  public byte[] loadRecord(String name) {
    File file = new File(this.name);
    InputStream is = null;
    byte[] ret = null;
    byte[] buff = null;
    try {
      // The first entry whose name matches is loaded.
      for(int i=0; i<recordCount; i++) {
        if(gRecHdName[i] != null && gRecHdName[i].equals(name)) {
          int cnum = 0;
          buff = new byte[gRecHdSize[i]];
          int bk = gRecHdBlock[i];
          int lbk = -1;
          int size = gRecHdSize[i];
          while(true) {
            if(is != null && lbk == bk - 1) {
              // 連続したブロックはそのまま読み進める
            }
            else {
              // A block that does not directly follow the last one read is reached by reopening
              // the file and skipping from its start to dataOffset + blockSize * bk.
              if(is != null) {
                is.close();
              }
              is = new FileInputStream(file);
              is.skip(dataOffset + blockSize * bk);
            }
            // Every block but the last is read whole; for 2500 bytes the reads are 1024 at 0, 1024
            // at 1024 and 452 at 2048.
            if(size >= blockSize) {
              is.read(buff, blockSize * cnum, blockSize);
            }
            else {
              is.read(buff, blockSize * cnum, size);
            }

            size -= blockSize;
            if(size <= 0) {
              break;
            }

            lbk = bk;
            bk = gRecBkTable[bk];
            // If the chain ends (-1) before the size is used up, the method returns null, since
            // ret is still unset.
            if(bk < 0) {
              return ret;
            }
            cnum++;
          }
          ret = buff;
          break;
        }
      }
    }
    catch(Exception e) {
      Log.w("[RecordStore::loadRecord] \u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
      e.printStackTrace();
    }
    finally {
      try {
        is.close();
      }
      catch(Exception e) {}
    }

    return ret;
  }

  /**
   * レコードの削除
   * @param name 削除するレコードファイル名
   * @return 削除した場合true、存在しない場合または上書きに失敗した場合false
   */
  public boolean deleteRecord(String name) {
    return deleteRecord(name, true);
  }

  /**
   * レコードの削除
   * @param name 削除するレコードファイル名
   * @param is_flush trueの場合レコードファイルを上書き
   * @return 削除した場合true、存在しない場合または上書きに失敗した場合false
   */
  public boolean deleteRecord(String name, boolean is_flush) {
    boolean ret = false;
    for(int i=0; i<recordCount; i++) {
      if(gRecHdName[i] != null && gRecHdName[i].equals(name)) {
        int bk = gRecHdBlock[i];
        // Each block is marked free (0) while its link is followed, up to the -1 end marker; a
        // record whose first block is -1 (length 0) frees none.
        while(bk >= 0) {
          int lbk = gRecBkTable[bk];
          gRecBkTable[bk] = 0;
          bk = lbk;
        }

        gRecHdSize[i] = 0;
        gRecHdBlock[i] = 0;
        gRecHdName[i] = null;

        // saveRecord passes false here and stores the deletion with its own flushRecord after
        // writing.
        if(is_flush) {
          ret = flushRecord();
        }
        else {
          ret = true;
        }

        break;
      }
    }

    return ret;
  }

  /**
   * レコードファイルの有無
   * @param name レコードファイル名
   * @return 存在する場合true、存在しない場合false
   */
  public boolean isRecord(String name) {
    boolean ret = false;
    // Only the in-memory entries are checked; the file is not read.
    for(int i=0; i<recordCount; i++) {
      if(gRecHdName[i] != null && gRecHdName[i].equals(name)) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
