/**
 * Field holder whose constructor fixes the array lengths at 5, 5, 2 and 4.
 */
class SaveData {

    int x;
    int y;
    int width;
    int height;
    int speed;
    int[] values;
    int index;
    boolean[] flags;
    int id;
    boolean visible;
    int[] pairA;
    int[] pairB;
    int depth;
    int phase;
    int timer;

    public SaveData() {
        values = new int[5];
        flags = new boolean[5];
        pairA = new int[2];
        pairB = new int[4];
    }
}
