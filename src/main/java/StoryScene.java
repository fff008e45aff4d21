import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * StoryScene — Dialog / story cinematic screen.
 *
 * It handles:
 *   • The chapter title card ("第 N 章")
 *   • Scrolling story text (story.txt) and stage text (stage.txt)
 *   • Dialog between two characters (start.txt / end.txt), with
 *     portraits (Sprite objects) drawn on both sides of the dialog box
 *   • The ending screen
 *
 * Each text file holds several tagged sections:
 *   #N  …  ---   →  text for section N
 *
 * Dialog lines look like "(side/Name)[Name]text":
 *   side = which slot the bracketed name goes to (0 or 1)
 *
 * phase values:
 *   0 = chapter title card
 *   1 = story text
 *   2 = stage text with background image
 *   3 = dialog between two characters
 *   4 = ending screen
 */
public class StoryScene extends BaseScreen {

    // ──────────────────────────────────────────────────────────────────
    // REFERENCES & STATE
    // ──────────────────────────────────────────────────────────────────
    GameScreen game;
    SaveData   state;

    // Current phase (what sub-screen of the story scene we're on)
    int phase;         // see phase 0-4 above

    // Scene / stage identifiers
    int stage;         // which game stage we're entering
    int sceneId;       // which scene within the stage
    int sceneIndex;    // chapter number - 1 shown on the title card; -1 = no title card
    int nextScene;     // which screen to transition to after this one

    // Screen geometry (updated on each enter())
    public static int originX;
    public static int originY;
    public static int viewWidth;
    public static int viewHeight;

    // Dialog box geometry (varies by which sub-screen is active)
    int boxX, boxY;
    int boxWidth, boxHeight;
    int margin;

    // Unused
    int extraO, extraP, extraQ, extraR;

    // Flags
    boolean fullRedraw    = false;
    boolean started = false;   // true once the opening dialog (start.txt) is due

    /**
     * isExtended:
     *   on stage 16, true when the save's death count is 8 or less;
     *   selects the alternate ending text and music
     */
    boolean isExtended = false;

    // ──────────────────────────────────────────────────────────────────
    // TEXT
    // ──────────────────────────────────────────────────────────────────

    // Lines of story text (story.txt)
    String[] storyLines;
    // Lines of stage text (stage.txt)
    String[] stageLines;
    // Unused string array
    String[] extraLines;

    // Unused
    String label;

    // ──────────────────────────────────────────────────────────────────
    // DIALOG — loaded for phase 3
    // ──────────────────────────────────────────────────────────────────

    // Unused
    static boolean paused2 = false;

    // Whether the scene needs to be redrawn next frame
    boolean dirty = false;

    // Added to the section number when reading story/start/end text (0 or 1)
    int pageOffset = 0;

    // MAXIMUM number of dialog lines we can hold
    public static final int MAX_LINES = 30;

    // Arrays holding the parsed dialog
    public String[] lineText;       // trimmed raw line
    public String[] lineTags;       // text from '[' onward, shown in the dialog box
    public int[][]  lineChoices;    // [lineIndex][side] = speaker ID; -1 = none
    public int lineCount;           // how many lines were loaded
    public int unusedCount;         // unused
    int unusedDelay = 0;            // unused

    // Per-line: speaker in slot 0 (primaryTargets) and slot 1 (altTargets)
    public int[] altTargets;
    public int[] primaryTargets;

    // Deduplication working arrays (used when building the target list)
    public static int[] uniqueTargets;   // unique speaker IDs encountered across all lines
    public static int[] sortedTargets;   // same, sized to fit (used to load sprites)
    public static int targetCount;       // total raw target IDs seen
    public static int uniqueCount;       // number of unique speakers

    // Word-wrapped display lines for the currently active dialog line
    public String[] wrappedLines;

    // Which dialog line we're currently displaying
    public int lineIndex = 0;

    int paused;     // unused
    boolean spareFlag; // unused
    int dialogX;       // X position of the text area
    boolean spareFlagTwo = false; // unused

    // ──────────────────────────────────────────────────────────────────
    // MISC SUB-SCREEN STATE
    // ──────────────────────────────────────────────────────────────────

    int waitTicks;  // milliseconds between automatic steps
    int elapsed;    // milliseconds elapsed toward waitTicks
    int cursorPos = 0;   // scroll position inside the story text
    int tickCounter = 0; // step counter used for a delay before advancing
    int spareCounter = 0; // unused

    // First wrapped line shown in the dialog box (two lines per page)
    int lineOffset;

    // Set during the ending screen
    boolean fadingOut;

    // ──────────────────────────────────────────────────────────────────
    // SPRITE & IMAGE CACHES
    // ──────────────────────────────────────────────────────────────────

    /**
     * sprites[] — one Sprite per unique speaker in the current dialog,
     * in the order of sortedTargets.
     */
    Sprite[] sprites;

    // Set to true once tick() has loaded everything
    boolean ready = false;

    /**
     * images[] — background images for the stage;
     *   [0] is drawn behind the text
     */
    Image[] images;

    // ──────────────────────────────────────────────────────────────────
    // MODE CONSTANTS
    // ──────────────────────────────────────────────────────────────────

    static byte spareByte;  // unused
    static int  spareC0;    // unused

    static final byte kindOne   = 1;
    static final byte kindTwo   = 2;
    static final byte kindThree = 3;
    static final byte kindFour  = 4;

    // unused
    boolean spareC3 = true;

    static final int modeOne = 1;
    static final int modeTwo = 2;


    // ──────────────────────────────────────────────────────────────────
    // ENTRY POINT
    // ──────────────────────────────────────────────────────────────────

    /**
     * Sets up the screen.
     * Stage 0 → chooseEntry;  other stages → closing dialog via beginStage(0).
     *
     * @param game     our game
     * @param sceneId  which scene within the stage
     * @param stage    which stage
     * @param data     save data (may be null)
     */
    public void enter(GameScreen game, int sceneId, int stage, SaveData data) {
        this.game = game;
        visible = true;
        GameScreen.setInputMode(0);

        // Remember which scene/stage we came in on
        this.sceneId = sceneId;
        this.stage   = stage;

        // Only every fourth stage opens a chapter with a title card; others get -1
        switch (this.stage) {
            // Stages 0, 4, 8, 12, 16 map to 0 to 4; e.g. stage 8 gives 2, and the card shows 3.
            case 0:  this.sceneIndex = 0; break;
            case 4:  this.sceneIndex = 1; break;
            case 8:  this.sceneIndex = 2; break;
            case 12: this.sceneIndex = 3; break;
            case 16: this.sceneIndex = 4; break;
            default: this.sceneIndex = -1; break;
        }

        // Copy play-area geometry from GameScreen so StoryScene draws correctly
        originX    = GameScreen.offsetX;
        originY    = GameScreen.offsetY;
        viewWidth  = GameScreen.canvasWidth;
        viewHeight = GameScreen.canvasHeight;
        margin     = GameScreen.centerX;

        // Store save data if passed in
        if (data != null) {
            this.state = data;
        } else {
            this.state = null;
        }

        // Stage 0 starts directly with the chapter screens
        if (this.stage == 0) {
            // Stage 0 has no closing dialog, so started is true at once and the dialog after the
            // stage text is start.txt.
            chooseEntry();
            started = true;
            return;
        }

        // On stage 16 the save's death count picks one of two endings
        if (this.stage == 16) {
            // state is read without a null check, so stage 16 needs save data. A death count of 8
            // or less selects the alternate ending.
            if (state.deathCount > 8) {
                isExtended = false;
            } else {
                isExtended = true;
            }
        }

        // All other stages start with the closing dialog (end.txt)
        cursorPos = 0;
        // Every stage but 0 first plays its end.txt section. started stays false until that dialog
        // ends, which routes the exits to chooseEntry.
        beginStage(0);
        started = false;
    }

    /** Picks which sub-screen to show based on 'sceneIndex' */
    public void chooseEntry() {
        // sceneIndex 4 (stage 16) skips the title card; 0 to 3 show it first; -1 goes straight to
        // the stage text.
        if (sceneIndex != -1) {
            if (sceneIndex == 4) {
                enterStory();
            } else {
                enterIntro();
            }
        } else {
            try {
                enterStage();
            } catch (Exception e) { }
        }
    }


    // ──────────────────────────────────────────────────────────────────
    // TEXT LOADING
    // ──────────────────────────────────────────────────────────────────

    /** Load the story text (story.txt section #stage+1+pageOffset) */
    public void loadStoryText() {
        String text = Midlet.resources.readText("/story.txt");
        // indexOf takes the first match, so "#1" would also match the start of "#10". Sections
        // must be in ascending order for the right tag to come first.
        int start = text.indexOf("#" + (stage + 1 + pageOffset));
        // The "---" separator marks the end of each section
        storyLines = GameScreen.wrapText(
            text.substring(text.indexOf("\n", start) + 1, text.indexOf("---", start)),
            viewWidth - 40, 2);
        // The whole file string is garbage once the section is wrapped, so collection is requested
        // right away.
        System.gc();
    }

    /** Load the stage text (stage.txt section #stage+1) */
    public void loadStageText() {
        String text = Midlet.resources.readText("/stage.txt");
        int start = text.indexOf("#" + (stage + 1));
        stageLines = GameScreen.wrapText(
            text.substring(text.indexOf("\n", start) + 1, text.indexOf("---", start)),
            viewWidth - 40, 2);
        System.gc();
    }

    /**
     * Load dialog (start.txt or end.txt).
     * It cuts out the block for the current stage and hands it to parseScript().
     *
     * @param scriptId  1 = start.txt,  0 = end.txt
     */
    public void loadScript(int scriptId) {
        try {
            String fileContent = null;
            if (scriptId == 1) {
                fileContent = Midlet.resources.readText("/start.txt");
            } else if (scriptId == 0) {
                fileContent = Midlet.resources.readText("/end.txt");
            }

            // On stage 16 with the alternate ending, read the following section
            if (this.stage == 16 && isExtended) {
                // pageOffset stays set after this call. loadStoryText also adds it, so on stage 16
                // with the alternate ending the story text also comes from the following section.
                pageOffset = 1;
            } else {
                pageOffset = 0;
            }

            // Section tags are 1-based: stage 16 reads "#17", or "#18" with pageOffset 1.
            int start   = fileContent.indexOf("#" + (this.stage + 1 + pageOffset));
            int newline = fileContent.indexOf("\n", start) + 1;
            int blockEnd= fileContent.indexOf("---", start);
            String block = fileContent.substring(newline, blockEnd);

            try {
                System.gc();
                parseScript(block);
            } catch (Exception e) { }
        } catch (Exception rethrown) { }
    }

    /**
     * Parse the dialog text block into lineText[], lineTags[], lineChoices[].
     *
     * Each line in the block is one dialog line, like:
     *   "(side/NameA)[NameB]text"
     *
     * where:
     *   side     = slot (0 or 1) that NameB goes to; NameA goes to the other slot
     *   [NameB]  = optional, directly after ')'
     *   text     = shown in the dialog box (together with the bracketed part)
     */
    public void parseScript(String block) {
        // Free old data from prior file loads
        lineText = null;
        lineTags = null;
        lineChoices = null;
        // beginStage resets lineCount to 0 before this runs; parsing writes from lineCount upward,
        // so a nonzero start would leave gaps.
        altTargets = null;
        primaryTargets = null;

        // Fixed capacity of MAX_LINES (30); a longer block throws inside the loop, and loadScript
        // swallows the exception.
        lineText = new String[MAX_LINES];
        lineTags = new String[MAX_LINES];
        lineChoices = new int[MAX_LINES][2];
        altTargets = new int[MAX_LINES];
        primaryTargets = new int[MAX_LINES];

        int i = 0;       // read position in block
        int j = 0;       // read position for the displayed part of each line
        int side = 0;    // slot of the bracketed name; kept from the previous line if not given

        // Loop until we reach the end of the block
        while (i < block.length() - 1) {
            // Grab this line (up to the newline)
            lineText[lineCount] = block.substring(i, i = block.indexOf("\n", i)).trim();
            // Lines must not start with whitespace. The position after ')' is measured in the
            // trimmed line but added to j, the line's start in the raw block. lineTags then holds
            // the line from there to its end, so a bracketed name, which follows ')' directly, is
            // shown with the text.
            lineTags[lineCount] = block.substring(
                j + lineText[lineCount].indexOf(")") + 1,
                j = block.indexOf("\n", j)
            ).trim();

            // If this line starts with '(' it defines the slot of the bracketed name
            if (lineText[lineCount].charAt(0) == '(') {
                // e.g. "(1/..."  → side is 1 (number between '(' and '/')
                side = Integer.parseInt(
                    lineText[lineCount].substring(1, lineText[lineCount].indexOf("/")));
            }

            // Parse bracketed speaker (immediately after ')')
            if (lineText[lineCount].charAt(lineText[lineCount].indexOf(")") + 1) == '[') {
                // Format: "...)[SpeakerName]..." — name starts after '['
                lineChoices[lineCount][side] = parseBracketTarget(
                    lineText[lineCount], lineText[lineCount].indexOf("[") + 1, side);
            } else {
                lineChoices[lineCount][side] = -1;  // no bracketed speaker
            }

            // Parse the other speaker (between "(N/" and ')')
            if (lineText[lineCount].charAt(lineText[lineCount].indexOf("/")) == '/') {
                // Math.abs(side - 1) is the other slot: 0 gives 1, 1 gives 0.
                lineChoices[lineCount][Math.abs(side - 1)] = parseSlashTarget(
                    lineText[lineCount], side);
            } else {
                lineChoices[lineCount][Math.abs(side - 1)] = -1;
            }

            // Store results for the current line
            primaryTargets[lineCount] = lineChoices[lineCount][0];
            altTargets[lineCount]     = lineChoices[lineCount][1];

            // i and j both sit on the newline here; one step puts them on the next line's first
            // character.
            i++;   // step past the newline
            j++;
            lineCount++;
        }

        // After all lines parsed, build the deduplicated target list and wrap the first line
        buildTargets();
        wrapDialogLines();
        System.gc();
    }

    /**
     * Build the deduplicated, sorted list of speaker IDs that appear in this dialog.
     * These become the sprites we need to load.
     *
     * Example: if line 0 uses speakers 3+7 and line 1 uses 3+9,
     * uniqueTargets = [3, 7, 9]
     */
    public void buildTargets() {
        uniqueTargets = null;
        sortedTargets = null;

        // targetCount is static and grows with every successful name lookup. It is at least the
        // number of speakers added below, so it is safe as the array size.
        uniqueTargets = new int[targetCount];
        int count = 0;

        // Seed the list with the first valid entry
        if (primaryTargets[0] != -1 && altTargets[0] != -1) {
            uniqueTargets[0] = primaryTargets[0];
            uniqueTargets[1] = altTargets[0];
            count += 2;
        } else if (primaryTargets[0] != -1) {
            uniqueTargets[0] = primaryTargets[0];
            count++;
        } else if (altTargets[0] != -1) {
            uniqueTargets[0] = altTargets[0];
            count++;
        }

        // From line 1 on, each speaker not yet listed is appended in order of first appearance. -1
        // marks an empty slot and is never added.
        for (int line = 1; line < lineCount; line++) {
            boolean isNew = true;

            // If slot 0 speaker is valid and we haven't seen it yet, add it
            if (primaryTargets[line] != -1) {
                for (int k = 0; k < count; k++) {
                    if (uniqueTargets[k] == primaryTargets[line]) {
                        isNew = false;
                        break;
                    }
                    isNew = true;
                }
                if (isNew) {
                    uniqueTargets[count++] = primaryTargets[line];
                }
            }

            // Same for the slot 1 speaker
            if (altTargets[line] != -1) {
                for (int k = 0; k < count; k++) {
                    if (uniqueTargets[k] == altTargets[line]) {
                        isNew = false;
                        break;
                    }
                    isNew = true;
                }
                if (isNew) {
                    uniqueTargets[count++] = altTargets[line];
                }
            }
        }

        uniqueCount = count;

        // Sort the list in ascending order
        int sortIndex = 0;
        try {
            // Nested loop sort
            for (; sortIndex < count; sortIndex++) {
                for (int j = sortIndex + 1; j < count; j++) {
                    if (uniqueTargets[sortIndex] > uniqueTargets[j]) {
                        int tmp = uniqueTargets[sortIndex];
                        uniqueTargets[sortIndex] = uniqueTargets[j];
                        uniqueTargets[j] = tmp;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("sorting excep");
        }

        // Copy into an array sized to the number of unique entries
        sortedTargets = new int[count];
        for (int i = 0; i < count; i++) {
            sortedTargets[i] = uniqueTargets[i];
        }

        int unusedIndex = 0;
    }

    /**
     * Word-wrap the current line's text into wrappedLines[] so it fits
     * inside the dialog box width.
     */
    public void wrapDialogLines() {
        wrappedLines = GameScreen.wrapText(
            lineTags[this.lineIndex],
            this.viewWidth - 10,
            2);
    }

    // ──────────────────────────────────────────────────────────────────
    // SPEAKER NAME PARSING
    // ──────────────────────────────────────────────────────────────────

    /**
     * Parse a speaker name from inside "[" ... "]" in a line.
     *
     * @param line    one line of dialog text
     * @param startAt index of the first character after '['
     * @param side    0 or 1
     */
    public static int parseBracketTarget(String line, int startAt, int side) {
        String name = line.substring(startAt, line.indexOf("]"));
        // The side picks the table, and parseSlashTarget picks the reverse. Slot 0 therefore
        // always holds a boss ID (9 to 15) and slot 1 an enemy ID (0 to 8), or -1. A name found in
        // both lists gets a different ID in each slot.
        return side == 0 ? indexOfBossName(name) : indexOfEnemyName(name);
    }

    /**
     * Parse the other speaker name, between "(N/" and ")" in a line.
     */
    public static int parseSlashTarget(String line, int side) {
        // Index 3 skips "(N/", so side must be one digit, e.g. "(1/A)" gives "A". The name ends at
        // the first ')'.
        String name = line.substring(3, line.indexOf(")"));
        return side == 0 ? indexOfEnemyName(name) : indexOfBossName(name);
    }

    // Boss names and their array indices
    private static final String[] bossNames = {"鲁恩","克里斯汀","莱卡","基拉奴","赖温","耶尔夫","妖魔"};

    /**
     * Look up a boss name (returned index + 9 to distinguish from standard enemies).
     */
    public static int indexOfBossName(String name) {
        for (int i = 0; i < bossNames.length; i++) {
            if (name.equals(bossNames[i])) {
                // targetCount only increases in the code here; buildTargets sizes its working
                // array from it.
                targetCount++;   // count this as a potential appearance of this character
                // The seven bosses map to 9 to 15, so they never share an ID with enemies 0 to 8.
                return i + 9;
            }
        }
        return -1;  // name didn't match anything
    }

    // Standard (non-boss) enemy names
    private static final String[] enemyNames = {"克里斯汀","塔鲁踢耶尔","克里斯曼","怪兽","莱卡","基拉奴","赖温","耶尔夫","妖魔"};

    /**
     * Look up a standard enemy name.
     */
    public static int indexOfEnemyName(String name) {
        for (int i = 0; i < enemyNames.length; i++) {
            if (name.equals(enemyNames[i])) {
                targetCount++;
                return i;
            }
        }
        return -1;
    }

    // ──────────────────────────────────────────────────────────────────
    // PHASE INITIALIZATION  (called once when entering each phase)
    // ──────────────────────────────────────────────────────────────────

    /**
     * Phase 0 — Chapter title card.
     * Displays "第 N 章" (Chapter N) in a small centered box.
     * After 15 steps it moves on to the story text.
     */
    public void enterIntro() {
        this.phase   = 0;
        boxWidth     = 68;
        boxHeight    = 20;
        // Centred 68×20 box; e.g. viewWidth 176 gives boxX = originX + 54.
        boxY         = originY + (viewHeight - boxHeight) / 2;
        boxX         = originX + (viewWidth  - boxWidth)  / 2;
        fullRedraw   = true;

        // Music waits for tick(); tick() then plays the track for whatever phase is current.
        if (ready) playBgm();

        dirty        = true;
        // In phase 0, cursorPos counts paced steps for update().
        cursorPos    = 0;
    }

    /**
     * Phase 1 — Full-screen story text.
     * Loads story.txt and shows it line by line, one line every 500ms.
     */
    public void enterStory() {
        loadStoryText();
        this.phase      = 1;
        cursorPos       = 0;   // which line is shown last
        waitTicks       = 500; // ms per step
        elapsed         = 0;
        tickCounter     = 0;

        boxWidth        = viewWidth;
        boxHeight       = viewHeight;
        boxY            = originY + (viewHeight - boxHeight) / 2;
        boxX            = originX + (viewWidth  - boxWidth)  / 2;
        dialogX         = originX + 4;

        fullRedraw      = true;
        dirty           = true;
    }

    /**
     * Phase 2 — Stage text (stage.txt version).
     * Like phase 1 but with a background image at top.
     * Advances one line every 800ms; a key press skips ahead.
     */
    public void enterStage() {
        loadStageText();
        this.phase      = 2;
        cursorPos       = 0;
        waitTicks       = 800;
        elapsed         = 0;
        tickCounter     = 0;

        boxWidth        = viewWidth;
        boxHeight       = viewHeight;
        boxY            = originY + (viewHeight - boxHeight) / 2;
        boxX            = originX + (viewWidth  - boxWidth)  / 2;
        dialogX         = originX + 4;

        fullRedraw      = true;
        if (ready) playBgm();
        dirty           = true;
    }

    /**
     * Phase 3 — Dialog between characters.
     *
     * beginStage(scriptId):
     *   1. Resets all indices
     *   2. Loads the script text for this stage
     *   3. Frees old sprites and loads all needed sprites
     *   4. Starts playing BGM once the screen is ready
     *
     * @param scriptId  1 = start.txt,  0 = end.txt
     */
    public void beginStage(int scriptId) {
        try {
            lineIndex   = 0;
            lineOffset  = 0;
            cursorPos   = 0;
            // Must be 0 before loadScript, since parsing fills the arrays from lineCount.
            lineCount   = 0;

            // Load the script for this stage
            loadScript(scriptId);

            if (scriptId == 1) {
                game.waitFrames(3);
            }

            // Free old sprites from a previous load
            if (sprites != null) {
                // The previous portraits are freed before the new set is created, so the two sets
                // are not held together.
                SpriteLoader.releaseSprites(sprites);
            }

            // Load sprites for each unique speaker in this script
            try {
                loadSprites();
            } catch (Exception e) {
                System.out.println();
            }

            if (scriptId == 1) {
                game.waitFrames(6);
            }

            this.phase      = 3;
            boxWidth        = viewWidth;
            boxHeight       = viewHeight;
            boxY            = originY + (viewHeight - boxHeight) / 2;
            boxX            = originX + (viewWidth  - boxWidth)  / 2;
            fullRedraw      = true;

            // In phase 3, music starts only when started is true.
            if (ready) playBgm();

            dirty           = true;

            if (scriptId == 1) {
                game.waitFrames(7);
            }
        } catch (Exception e) {
            System.out.println("Initdlg exception");
        }
    }

    /**
     * Phase 4 — Ending screen.
     * Shows "-剧 终-" (THE END).
     * The next screen follows after a delay or a key press.
     */
    public void enterEnding() {
        this.phase      = 4;
        waitTicks       = 1000;  // wait 1 second per step
        elapsed         = 0;
        tickCounter     = 0;
        fullRedraw      = true;

        if (ready) playBgm();
        dirty           = true;
    }

    // ──────────────────────────────────────────────────────────────────
    // TIMING HELPER
    // ──────────────────────────────────────────────────────────────────

    /**
     * Accumulate elapsed time and return true if we've waited long enough.
     * Used by auto-advance in the story phases.
     */
    public boolean waitElapsed() {
        // waitTicks 0 disables pacing, so every call returns true. Otherwise true comes on the
        // call after elapsed reaches waitTicks, or at once if one frame is longer. e.g. 500 ms
        // with 200 ms frames: false, false, false (elapsed 600), then true. Phase 0 keeps whatever
        // waitTicks was last set.
        if (waitTicks != 0) {
            if (GameScreen.frameDelta <= waitTicks && elapsed < waitTicks) {
                elapsed = (int)(elapsed + GameScreen.frameDelta);
                return false;
            }
            elapsed = 0;
            return true;
        }
        return true;
    }

    // ──────────────────────────────────────────────────────────────────
    // PAINT & UPDATE
    // ──────────────────────────────────────────────────────────────────

    /**
     * Marks everything dirty and does one immediate full paint.
     */
    public void paint(Graphics g) {
        this.dirty = true;
        this.fullRedraw = true;
        paintFrame(g);
    }

    /**
     * Per-frame logic — advances text scrolling and handles auto-advance per phase.
     */
    public void update() {
        try {
            if (waitElapsed()) {
                switch (phase) {
                  case 0:
                    // Chapter title card: after 15 steps, move to story text
                    if (cursorPos++ > 15) {
                        enterStory();
                        cursorPos = 0;
                    }
                    break;
                  case 1:
                    // Full story screen: scroll the text; when we reach the end, wait
                    if (cursorPos < storyLines.length - 1) {
                        cursorPos++;
                        dirty = true;
                        return;
                    }
                    tickCounter++;
                    // Fires once, 15 steps after the last line: 7.5 s at 500 ms here, 12 s at 800
                    // ms in phase 2. Entering the next phase resets tickCounter.
                    if (tickCounter == 15) {
                        if (stage != 16) {
                            enterStage();
                        } else {
                            enterEnding();
                        }
                    }
                    break;
                  case 2:
                    // Stage text screen: same auto-scroll logic
                    if (cursorPos < stageLines.length - 1) {
                        cursorPos++;
                        dirty = true;
                        return;
                    }
                    tickCounter++;
                    if (tickCounter == 15) {
                        if (started) {
                            // Opening dialog (start.txt)
                            beginStage(1);
                        } else {
                            // Closing dialog (end.txt)
                            cursorPos = 0;
                            beginStage(0);
                        }
                    }
                    break;
                  case 4:
                    // Ending screen: advance after a few steps
                    tickCounter++;
                    dirty = true;
                    // One-second steps: fadingOut turns on at step 2 and the menu switch comes at
                    // step 5. handleKey accepts a skip only from step 3.
                    if (tickCounter == 2) {
                        this.fadingOut = true;
                    } else if (tickCounter == 5) {
                        this.fadingOut = false;
                        GameScreen.sceneSwitchPending = true;
                        nextScene = 0;  // transition #0 = menu
                    }
                    break;
                  default:
                    break;
                }
            }
        }
        catch (Exception e) { }
    }

    // ──────────────────────────────────────────────────────────────────
    // DRAWING
    // ──────────────────────────────────────────────────────────────────

    /**
     * Draw the current sub-screen.  Only redraws if 'dirty' is true.
     */
    public void paintFrame(Graphics g) {
        if (this.dirty) {
            // Set clip region before clearing
            if (this.fullRedraw) {
                // Full-screen clip on the first frame after paint() or a phase change. Later
                // frames only redraw the box.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else {
                g.setClip(boxX, boxY, boxWidth, boxHeight);
            }

            // Clear background to black
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            switch (phase) {

              case 0:
                // Chapter title card
                try {
                    // Draw the number twice (shadow + face)
                    g.setColor(47, 58, 165);
                    g.drawString(Integer.toString(sceneIndex + 1), boxX + 30, boxY + 2, 0);
                    g.setColor(207, 209, 228);
                    g.drawString(Integer.toString(sceneIndex + 1), boxX + 29, boxY + 1, 0);
                    // "第" and "章" flanking the number
                    g.setColor(255, 255, 255);
                    g.drawString("第", boxX, boxY, 0);
                    g.drawString("章", boxX + boxWidth - 14, boxY, 0);
                    // dirty stays true, so the title card repaints every frame.
                    dirty = true;
                } catch (Exception e) {
                    System.out.println("eps NO..exception");
                }
                break;

              case 1:
                // Full story text screen
                try {
                    drawScrollText(g, 20, boxY + boxHeight - 40, boxHeight - 40, storyLines);
                    GameScreen.drawSoftKeys(g, 9);
                    dirty = false;
                } catch (Exception e) {
                    System.out.println("eps..excep");
                }
                break;

              case 2:
                // Stage text screen: has background image at top-left
                try {
                    // Draw the background in the top 100 pixels
                    g.setClip(0, boxY, boxWidth, 100);
                    g.drawImage(images[0], 0, boxY + 10, Graphics.TOP|Graphics.LEFT);
                    // Restore full clip for the text area
                    g.setClip(boxX, boxY, boxWidth, boxHeight);
                    // The text height is reduced by 140 to leave room for the 100-pixel image
                    // above.
                    drawScrollText(g, 20, boxY + boxHeight - 40, boxHeight - 140, stageLines);
                    GameScreen.drawSoftKeys(g, 9);
                    dirty = false;
                } catch (Exception e) {
                    System.out.println("story..exception");
                }
                break;

              case 3:
                // Dialog: draw portraits + text
                GameScreen.drawButton(g, boxX, boxY + boxHeight - 75,
                    boxWidth, 55, 2);
                try {
                    // Draw the background behind the portraits
                    g.drawImage(images[0], 0, boxY + 10, Graphics.TOP|Graphics.LEFT);
                    g.setColor(255, 255, 255);

                    // Draw slot 0 speaker's portrait at bottom-left
                    if (lineChoices[lineIndex][0] != -1) {
                        int idx = indexOfTarget(lineChoices[lineIndex][0]);
                        sprites[idx].drawBottomLeft(g, originX + 5, boxY + boxHeight - 75);
                    }

                    // Draw slot 1 speaker's portrait at bottom-right
                    if (lineChoices[lineIndex][1] != -1) {
                        int idx = indexOfTarget(lineChoices[lineIndex][1]);
                        sprites[idx].drawBottomRight(g, originX + viewWidth - 5, boxY + boxHeight - 75);
                    }
                } catch (Exception e) {
                    System.out.println("dialog..exception2");
                }
                try {
                    // Draw 2 lines of dialog text
                    for (int i = lineOffset;
                         i < wrappedLines.length && i < lineOffset + 2;
                         i++) {
                        g.drawString(wrappedLines[i],
                            boxX + 9,
                            boxY + boxHeight - 60 + (i - lineOffset) * 14,
                            Graphics.TOP|Graphics.LEFT);
                    }
                    GameScreen.drawSoftKeys(g, 8);
                } catch (Exception e) {
                    System.out.println("dialog..exception3");
                }
                dirty = false;
                break;

              case 4:
                // Ending screen: show "-剧 终-" centered
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, viewWidth, viewHeight);

                g.setColor(192, 192, 192);
                g.drawString("-剧 终-",
                    GameScreen.screenWidth / 2,
                    originY + 25,
                    Graphics.TOP|Graphics.HCENTER);
                g.setColor(126, 126, 126);
                g.drawString("-剧 终-",
                    GameScreen.screenWidth / 2 - 1,
                    originY + 24,
                    Graphics.TOP|Graphics.HCENTER);
                dirty = false;
                break;

              default:
                break;
            }

            // Cleared only after drawing, so each request gives exactly one full-clip frame.
            if (this.fullRedraw) {
                this.fullRedraw = false;
            }
        }
    }

    /**
     * Find the array index of a speaker ID in uniqueTargets[].
     * Used to get the correct portrait Sprite for a given speaker.
     */
    private int indexOfTarget(int familyId) {
        // Position in uniqueTargets equals the portrait index because of the in-place sort in
        // buildTargets. An ID that is not found falls back to 0, the first portrait.
        int result = 0;  // default to 0 if not found
        for (int i = 0; i < uniqueTargets.length; i++) {
            if (uniqueTargets[i] == familyId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Draw story text with scrolling.
     * Lines scroll upward as the player advances.
     *
     * @param g       Graphics object
     * @param x       left edge of text
     * @param baseY   Y coordinate where the newest line is drawn
     * @param height  height of the visible area
     * @param lines   array of pre-wrapped text lines
     */
    private void drawScrollText(Graphics g, int x, int baseY, int height, String[] lines) {
        int lineHeight  = 16;  // pixels between lines
        // Line i lands at baseY - (cursorPos - i) × 16, so the newest line sits at baseY and older
        // ones stack above. e.g. height 200 gives 12; at cursorPos 15, lines 3 to 15 are drawn.
        int scrollOffset = baseY - cursorPos * lineHeight;  // Y offset when scrolling
        int visibleCount = height / lineHeight;            // how many lines fit on screen

        int startIdx;
        if (cursorPos < visibleCount) {
            startIdx = 0;           // near top — start from the beginning
        } else {
            startIdx = cursorPos - visibleCount;  // scrolled down
        }

        g.setColor(255, 255, 255);
        for (int i = startIdx; i < cursorPos + 1; i++) {
            g.drawString(lines[i],
                x,
                scrollOffset + i * lineHeight,
                Graphics.TOP|Graphics.LEFT);
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // SPRITE LOADING
    // ──────────────────────────────────────────────────────────────────

    /**
     * Load one Sprite per unique speaker in the current dialog.
     * The 'sortedTargets' array holds the speaker IDs.
     */
    public void loadSprites() {
        try {
            game.waitFrames(4);
            sprites = SpriteLoader.loadSpriteSubset(1, sortedTargets);
            game.waitFrames(5);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Deferred load: loads the background images and starts BGM.
     */
    public void tick() {
        try {
            game.waitFrames(5);
            images = new Image[2];
            game.waitFrames(6);

            // Load the backgrounds for this stage/scene
            images = GameScreen.loadBackground(stage, sceneId);
            game.waitFrames(7);
        } catch (Exception e) {
            System.out.println("LoadImages...back..exception");
        }
        // Music starts even if loading failed. ready is set last, so the phase entry methods start
        // music themselves only after this point.
        playBgm();
        ready = true;
    }

    // ──────────────────────────────────────────────────────────────────
    // SOUND
    // ──────────────────────────────────────────────────────────────────

    /** Start the correct BGM for the current phase */
    private void playBgm() {
        switch (phase) {
          case 0:
          case 1:
            Midlet.gameCanvas.playSound(1, -1);  // loop
            break;
          case 2:
            Midlet.gameCanvas.playSound(2, -1);  // loop
            break;
          // The closing dialog (started false) starts no track, so the previous music keeps
          // playing.
          case 3:
            if (started) {
                // Opening dialog: stage 16 picks the track by ending
                if (stage == 16) {
                    if (isExtended) {
                        Midlet.gameCanvas.playSound(4, -1);
                    } else {
                        Midlet.gameCanvas.playSound(3, -1);
                    }
                } else {
                    Midlet.gameCanvas.playSound(3, -1);
                }
            }
            break;
          case 4:
            if (isExtended) {
                Midlet.gameCanvas.playSound(6, 1);   // play once
            } else {
                Midlet.gameCanvas.playSound(7, 1);   // play once
            }
            break;
          default:
            break;
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // DISPOSE — free all memory owned by this screen
    // ──────────────────────────────────────────────────────────────────

    /** Release all resources: images, text arrays, sprite arrays */
    public void dispose() {
        // On stage 16 the background images are released here
        if (this.stage == 16) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
            if (images != null) images = null;
        }

        game.waitFrames(0);

        if (sprites          != null) { SpriteLoader.releaseSprites(sprites); }
        if (wrappedLines     != null) { for (int i = 0; i < wrappedLines.length; i++)  wrappedLines[i]  = null; wrappedLines  = null; }
        if (lineChoices      != null) { for (int i = 0; i < lineChoices.length;  i++)  lineChoices[i]   = null; lineChoices   = null; }
        if (lineTags         != null) { for (int i = 0; i < lineTags.length;     i++)  lineTags[i]      = null; lineTags      = null; }
        if (lineText         != null) { for (int i = 0; i < lineText.length;     i++)  lineText[i]      = null; }
        if (storyLines       != null) { for (int i = 0; i < storyLines.length;   i++)  storyLines[i]    = null; storyLines    = null; }
        if (stageLines       != null) { for (int i = 0; i < stageLines.length;   i++)  stageLines[i]    = null; stageLines    = null; }
        if (extraLines       != null) { for (int i = 0; i < extraLines.length;   i++)  extraLines[i]    = null; extraLines    = null; }

        altTargets     = null;
        primaryTargets = null;
        uniqueTargets  = null;
        sortedTargets  = null;

        System.gc();
    }

    // ──────────────────────────────────────────────────────────────────
    // INPUT HANDLING — Key events on the story scene
    // ──────────────────────────────────────────────────────────────────

    /**
     * Handle key presses (type 0 only).
     * - Phase 0 (chapter title): any key advances to story text
     * - Phase 1 (story): key -7 or 53 skips to the next screen
     * - Phase 2 (stage text): same as phase 1
     * - Phase 3 (dialog): -6/-5/53 advance the text; -7 skips the dialog
     * - Phase 4 (ending): -6/-5/53 end the cinematic
     */
    public void handleKey(int keyCode, int type) {
        try {
            switch (type) {
              case 0:
                switch (phase) {

                  // ── Phase 0: Chapter title ──
                  case 0:
                    enterStory();  // any key starts the story text
                    break;

                  // ── Phase 1: Full story text ──
                  case 1:
                    switch (keyCode) {
                      case -7:
                      case 53:
                        // Skip to the next screen
                        if (stage != 16) {
                            cursorPos = 0;
                            enterStage();
                        } else {
                            cursorPos = 0;
                            enterEnding();
                        }
                        break;
                    }
                    break;

                  // ── Phase 2: Stage text ──
                  case 2:
                    switch (keyCode) {
                      case -7:
                      case 53:
                        if (started) {
                            // Opening dialog (start.txt)
                            cursorPos = 0;
                            beginStage(1);
                        } else {
                            // Closing dialog (end.txt)
                            cursorPos = 0;
                            beginStage(0);
                        }
                        break;
                    }
                    break;

                  // ── Phase 3: Dialog ──
                  case 3:
                    switch (keyCode) {
                      // Skip the rest of the dialog
                      case -7:
                        if (started) {
                            // Opening dialog done: go to the next screen
                            if (stage == 16) {
                                enterStory();
                            } else if (stage != 0 && stage != 15) {
                                GameScreen.sceneSwitchPending = true;
                                nextScene = 1;
                                GameScreen.setInputMode(1);
                            } else {
                                GameScreen.sceneSwitchPending = true;
                                nextScene = 1;
                                GameScreen.setInputMode(1);
                            }
                        } else {
                            // Closing dialog done: continue with the chapter screens
                            started = true;
                            if (stage == 16) {
                                beginStage(1);
                            } else {
                                chooseEntry();
                            }
                        }
                        break;

                      // Advance to the next page of text
                      case -6:
                      case -5:
                      case 53:
                        // e.g. 5 wrapped lines: offsets 0, 2, 4 show lines 0-1, 2-3, 4. The next
                        // press passes 5 and moves to the next dialog line.
                        lineOffset += 2;   // we display 2 lines at a time
                        if (lineOffset >= wrappedLines.length) {
                            // We've shown all wrapped lines for this dialog line — next one
                            lineIndex++;
                            if (lineIndex >= lineCount) {
                                // Last line done — same exit logic as key -7
                                if (started) {
                                    if (stage == 16) {
                                        enterStory();
                                    } else if (stage != 0 && stage != 15) {
                                        GameScreen.sceneSwitchPending = true;
                                        nextScene = 1;
                                        GameScreen.setInputMode(1);
                                    } else {
                                        GameScreen.sceneSwitchPending = true;
                                        nextScene = 1;
                                        GameScreen.setInputMode(1);
                                    }
                                } else {
                                    started = true;
                                    if (stage == 16) {
                                        beginStage(1);
                                    } else {
                                        chooseEntry();
                                    }
                                }
                            } else {
                                // More lines: wrap the next one
                                wrapDialogLines();
                                lineOffset = 0;
                                cursorPos++;
                                dirty = true;
                            }
                        } else if (lineOffset < wrappedLines.length) {
                            // More lines in this same wrappedLines[] array
                            cursorPos++;
                            dirty = true;
                        }
                        break;
                    }
                    break;

                  // ── Phase 4: Ending screen ──
                  case 4:
                    switch (keyCode) {
                      case -6:
                      case -5:
                      case 53:
                        // Skipping is refused for the first three one-second steps of the ending.
                        if (tickCounter >= 3) {
                            GameScreen.sceneSwitchPending = true;
                            nextScene = 0;  // back to main menu
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        } catch (Exception e) { }
    }

    // ──────────────────────────────────────────────────────────────────
    // SCENE SWITCHING
    // ──────────────────────────────────────────────────────────────────

    /**
     * Transition to the scene stored in nextScene.
     *   0 = menu screen
     *   1 = stage screen
     */
    public void reloadScreen() {
        switch (nextScene) {
          case 0:
            Midlet.menuScreen.enter(game, true);
            GameScreen.setScene(Midlet.menuScreen);
            break;
          case 1:
            // images goes to the stage screen along with the stage and save data.
            Midlet.battleScene.enterStage(game, stage, 0, state, images);
            GameScreen.setScene(Midlet.battleScene);
            break;
        }
    }
}
