/**
 * Turns a stream of key codes into function numbers and recognises some two- and three-key
 * combinations pressed within 300 ms of each other. Each addKey call normalises the key, appends
 * it to keyBuffer, measures the gap since the previous key and runs decodeKeys. decodeKeys matches
 * the buffered keys against the combinations and leaves the result in pendingKey, which a caller
 * reads and clears with takePendingKey. Keys -3, -4 and unlisted keys stay buffered so a following
 * key can extend them into a combination.
 */
public class KeySequenceDecoder {

    /**
     * Holds normalised keys, oldest first; keyCount is the number of slots in use.
     */
    int keyBuffer[] = new int[6];
    int keyCount = 0;
    /**
     * Decoded function number waiting to be taken, or -1 when there is none.
     */
    int pendingKey = -1;
    static int tally=0;

    static final int STATE_ONE = 1;
    static final int STATE_TWO = 2;
    static final int STATE_THREE = 3;
    static final int STATE_FOUR = 4;
    static final int STATE_FIVE = 5;
    static final int STATE_SIX = 6;
    static final int STATE_SEVEN = 7;
    static final int STATE_EIGHT = 8;
    static final int STATE_NINE = 9;
    static final int STATE_TEN = 10;
    static final int STATE_ELEVEN = 11;
    static final int STATE_TWELVE = 12;
    static final int STATE_TWENTY = 20;
    static final int STATE_TWENTY_ONE = 21;
    static final int STATE_TWENTY_TWO = 22;

    long lastTime;
    private static final long KEY_DELAY = 300;
    /**
     * Static, so one gap value is shared by every instance, and each new instance resets it to 0.
     */
    static long gap;
    /**
     * Time by which a following key must arrive to fall within KEY_DELAY of the latest one.
     */
    long deadline;
    boolean enabled = true;


    public KeySequenceDecoder() {
        // The first key's gap is measured from construction.
        lastTime = System.currentTimeMillis();
        gap = 0;
    }


    public void onIdle() {
       
    }

    /**
     * 根据缓冲区中的按键序列和按键间隔解码出功能编号
     */
    public void decodeKeys() {
        
        // 按键间隔过长时只保留最新的按键
        if (gap > KEY_DELAY && keyCount > 1) {
          
            // Keys that arrive too slowly cannot form a combination, so all but the newest key are
            // discarded and it is decoded alone below.
            dropKeys(keyCount - 1);
        }
        // 如果时间间隔较短且按键数量为3，解析三键组合
        if (gap <= KEY_DELAY && keyCount == 3) {
            // Example: 52, 52, 53 within 300 ms normalise to -3, -3, -5. The first two calls leave
            // pendingKey at 1 and then 6 with the keys still buffered, and this third call sets 8
            // and empties the buffer.
            if (keyBuffer[0] == -3 && keyBuffer[1] == -3 && keyBuffer[2] == -5) {
                pendingKey = 8;
            } else if (keyBuffer[0] == -4 && keyBuffer[1] == -4 && keyBuffer[2] == -5) {
                pendingKey = 7;
            } else {
                // No combination: the first two keys are dropped and the third is decoded alone
                // below.
                dropKeys(2);
            }
            // keyCount is still 3 only when a combination matched, since the other branch has
            // already dropped two keys.
            if (keyCount == 3) {
                setPendingKey(pendingKey);
                dropKeys(keyCount);
                return;
            }
        }
        // 如果时间间隔较短且按键数量为2，解析双键组合
        if (gap <= KEY_DELAY && keyCount == 2) {
            int code = -1;
            // A pair whose two keys are equal (codes 6 and 5) stays buffered so a third key can
            // still complete a three-key combination; a -5 second key ends the sequence and
            // empties the buffer.
            if (keyBuffer[0] == -3) {
                if (keyBuffer[1] == -3) {
                    code = 6;
                } else if (keyBuffer[1] == -5) {
                    code = 4;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == -4) {
                if (keyBuffer[1] == -4) {
                    code = 5;
                } else if (keyBuffer[1] == -5) {
                    code = 4;
                    dropKeys(keyCount);
                }
            } else if (keyBuffer[0] == 51) {
                if (keyBuffer[1] == 49) {
                    code = 9;
                } else if (keyBuffer[1] == 51) {
                    code = 11;
                } else if (keyBuffer[1] == 55) {
                    code = 10;
                } else if (keyBuffer[1] == 57) {
                    code = 12;
                }
            }
            // Returning here skips single-key decoding.
            if (code != -1) {
                setPendingKey(code);
                return;
            }
            // No combination: the first key is dropped and the second is decoded alone below.
            dropKeys(1);
        }
        // 如果按键数量为1，解析单个按键
        if (keyCount == 1) {
            // Cases that decrement keyCount consume the key; -3 and -4 stay buffered as the start
            // of a possible combination.
            switch (keyBuffer[0]) {
                case -7:
                    pendingKey = 22;
                    keyCount--;
                    break;
                case -6:
                    pendingKey = 20;
                    keyCount--;
                    break;
                case -5:
                    pendingKey = 4;
                    keyCount--;
                    break;
                case -4:
                    pendingKey = 2;
                    break;
                case -3:
                    pendingKey = 1;
                    break;
                case -2:
                    pendingKey = 3;
                    keyCount--;
                    break;
                case -1:
                    pendingKey = 0;
                    keyCount--;
                    break;
                case 48:
                    pendingKey = 21;
                    keyCount--;
                    break;
                // An unlisted key leaves pendingKey unchanged and stays in the buffer.
                default:
                    break;
            }
            setPendingKey(pendingKey);
        }
    }

    /**
     * 当有新键按下时调用此方法
     * 将规范化后的按键追加到缓冲区，记录与上次按键的间隔后调用解码函数
     *
     * @param key 新按键的键值
     */
    public void addKey(int key) {
        // The key is stored in normalised form, so decoding compares only canonical values.
        keyBuffer[keyCount++] = normalizeKey(key);

        long prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        gap = lastTime - prevTime;

        deadline=lastTime+KEY_DELAY;

           decodeKeys();


    }

    public void removeEmptyKeys() {
         try {
        int count = 0;
        for (int i = 0; i < keyCount; i++) {
            if (keyBuffer[i] != 0) count++;
        }
        System.arraycopy(keyBuffer, count, keyBuffer, 0, keyCount - count) ;
        keyCount=keyCount-count;
        } catch (Exception e) {
           System.out.println("removekey..excep..");
        }
    }

    /**
     * 从缓冲区头部移除指定数量的按键
     *
     * @param count 要移除的按键数量
     */
    private void dropKeys(int count) {
        System.arraycopy(keyBuffer, count, keyBuffer, 0, count);
        keyCount -= count;
    }

    /**
     * 规范化按键值，将方向键与对应的数字键映射到统一的键值
     *
     * @param key 原始按键值
     * @return 规范化后的按键值
     */
    private int normalizeKey(int key) {
        // Maps each pair, such as 53 and -5, to one value so that either code decodes the same
        // way; other keys pass through unchanged.
        switch (key) {
            case -5:
            case 53:
                return -5;
            case -4:
            case 54:
                return -4;
            case -3:
            case 52:
                return -3;
            case -2:
            case 56:
                return -2;
            case -1:
            case 50:
                return -1;

            default:
                return key;
        }
    }

    /**
     * 设置待处理按键编码
     *
     * @param key 待处理按键编码
     */
    private void setPendingKey(int key) {
        pendingKey = key;
    }

    /**
     * 获取并清除待处理按键编码
     *
     * @return 待处理按键编码，若无则返回 -1
     */
    public int takePendingKey() {
        // Taking the result clears it, so each decoded number is returned once and later calls
        // give -1 until another key is decoded.
        if (pendingKey == -1) return -1;
        int key = pendingKey;
        pendingKey = -1;
        return key;
    }
}
