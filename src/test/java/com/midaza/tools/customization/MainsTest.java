package com.midaza.tools.customization;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.midaza.tools.customization.CustomizerTrees.read;
import static org.junit.Assert.*;

/**
 * The mains of PatchableFile, PatchableAsciiFile and OutputCollector, each run with the
 * arguments it reads.
 */
public class MainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** PatchableFile source target: copies the file. */
    @Test
    public void patchableFileMainCopies() throws Exception {
        File source = new File(tmp.getRoot(), "a.bat");
        File target = new File(tmp.getRoot(), "b.bat");
        CustomizerTrees.write(source, CustomizerTrees.BAT);
        PatchableFile.main(new String[] {source.getPath(), target.getPath()});
        assertEquals(CustomizerTrees.BAT, read(target));
    }

    /** PatchableAsciiFile file: puts a first line before the file's lines. */
    @Test
    public void patchableAsciiFileMainAddsAFirstLine() throws Exception {
        File file = new File(tmp.getRoot(), "a.txt");
        CustomizerTrees.write(file, "one\ntwo");
        PatchableAsciiFile.main(new String[] {file.getPath()});
        String nl = System.lineSeparator();
        assertEquals("First line added" + nl + "one" + nl + "two" + nl, read(file));
    }

    /** OutputCollector: lists its one message on standard out and its log on standard error. */
    @Test
    public void outputCollectorMainPrintsMessageAndLog() throws Exception {
        String out = CustomizerTrees.output(new CustomizerTrees.Main() {
            public void run() {
                OutputCollector.main(new String[0]);
            }
        });
        assertEquals("xxx: xdetails\nMsg: xxx: xdetails\n\n", out);
    }
}
