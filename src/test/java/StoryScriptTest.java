/*
 * Parses small story scripts whose lines are shaped '(side/name)[name]text'. It checks a two-entry
 * lineChoices row for each line, with -1 for a name the parser does not know. It also checks
 * lineTags, which holds the text after the parentheses, and the static sortedTargets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryScriptTest {

    StoryScene parse(String block) {
        // viewWidth is static and is set before construction, so the wrapped text is laid out for
        // a width of 176.
        StoryScene.viewWidth = 176;
        StoryScene story = new StoryScene();
        story.parseScript(block);
        return story;
    }

    @Test
    public void eachLineNamesItsTwoSpeakersBySide() {
        StoryScene story = parse("(0/克里斯汀)[鲁恩]走吧。\n(1/莱卡)[塔鲁踢耶尔]小心。\n");
        assertEquals(2, story.lineCount);
        assertArrayEquals(new int[] {9, 0}, story.lineChoices[0]);
        assertArrayEquals(new int[] {11, 1}, story.lineChoices[1]);
        assertEquals("[鲁恩]走吧。", story.lineTags[0]);
        assertArrayEquals(new String[] {"鲁恩走吧。"}, story.wrappedLines);
        // sortedTargets is ascending, holds each value once, and leaves out -1 entries, as the
        // third test shows.
        assertArrayEquals(new int[] {0, 1, 9, 11}, StoryScene.sortedTargets);
    }

    @Test
    public void theSpeakerListHoldsEveryNameOnceInOrder() {
        parse("(0/克里斯汀)[鲁恩]走吧。\n(0/克里斯汀)[妖魔]站住。\n(1/莱卡)[妖魔]小心。\n");
        assertArrayEquals(new int[] {0, 8, 9, 11, 15}, StoryScene.sortedTargets);
    }

    @Test
    public void anUnknownNameLeavesItsSlotEmpty() {
        StoryScene story = parse("(0/无名)[鲁恩]走吧。\n(1/莱卡)小心。\n");
        assertArrayEquals(new int[] {9, -1}, story.lineChoices[0]);
        assertArrayEquals(new int[] {11, -1}, story.lineChoices[1]);
        assertEquals("小心。", story.lineTags[1]);
        assertArrayEquals(new int[] {9, 11}, StoryScene.sortedTargets);
    }
}
