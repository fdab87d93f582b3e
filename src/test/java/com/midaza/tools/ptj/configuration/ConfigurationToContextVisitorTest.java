/*
 * Loads a ptj.opt into a ConfigurationFile and changes the global, class, member, index and
 * database settings through the model, as the editor's panels would. It then saves the file under
 * a new name. The saved file is read with GlobalContext2MetaDataVisitor, and its dump is compared
 * with that of a hand-written file holding the expected options. The backend is checked in the
 * saved text itself.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.metadata.GlobalContext2MetaDataVisitor;
import com.midaza.tools.optionseditor.appl.ConfigurationFile;
import com.midaza.tools.ptj.configuration.check.ConfigurationChecksTest;
import com.midaza.tools.ptj.configuration.check.ConfigurationChecksTest.Messages;
import com.midaza.tools.ptj.configuration.model.Item;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * A ptj.opt read into the configuration model, changed there and saved as the options editor
 * saves it, reads back as the changed options.
 */
public class ConfigurationToContextVisitorTest {

    /**
     * The model's own Item class, by full name, serves as the persistent class in every ptj.opt
     * text below.
     */
    static final String ITEM = Item.class.getName();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File opt(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void changedOptionsAreWrittenAndReadBack() throws Exception {
        File original = opt("ptj.opt", "defaultDatabasePath=db\n"
            + "[schemata\\base]\nname=base\noneFile=true\n"
            + "[databases\\mydb]\nname=mydb\nschema=base\n"
            + "[classes\\" + ITEM + "]\npersistent=true\nalias=I\nuseIndexes=byName\n"
            + "[classes\\" + ITEM + "\\members\\name]\nunicode=true\n"
            + "[indexes\\byName]\nclass=" + ITEM + "\nmembers=name\nunique=true\n"
            + "[indexes\\byName\\members\\name]\nsignificance=32\n");
        Messages messages = new Messages();
        ConfigurationFile cf = ConfigurationChecksTest.load(messages, original);
        // Loading reports nothing for this input.
        assertEquals("[]", messages.all.toString());

        // what the editor's panels change; a class's configuration exists once its node is shown
        ClassesPersistenceConfiguration conf = cf.getPersistenceConfiguration();
        ClassConfiguration item = conf.getClassConfiguration(ITEM);
        conf.getGlobalConfiguration().setBackend(Backend.POET);
        // Each explicit value is set together with its IsDefault flag; the expected text shows
        // unicode=true under the class for this pair.
        item.setUnicode(true);
        item.setUnicodeIsDefault(false);
        MemberConfiguration name = item.getMemberConfiguration("name");
        // Making the member's unicode default drops its unicode line, and the expected text lists
        // embedded=true instead.
        name.setUnicodeIsDefault(true);
        name.setEmbeddedIsDefault(false);
        name.setEmbedded(true);
        // The file member has no section in the original; after serialized is set, it has one in
        // the expected text.
        MemberConfiguration file = item.getMemberConfiguration("file");
        file.setSerializedIsDefault(false);
        file.setSerialized(true);
        IndexConfiguration byName = conf.getIndexConfiguration("byName");
        // Turns unique off and raises the member's significance from 32 to 40.
        byName.setUnique(false);
        byName.getIndexMemberConfiguration("name").setSignificance(40);
        conf.getDatabaseConfiguration("mydb").setOneFile(true);
        conf.getDatabaseConfiguration("mydb").setOneFileIsDefault(false);
        assertTrue(cf.isSaveable());

        File saved = new File(tmp.getRoot(), "saved.opt");
        // Saves under saved.opt so the read-back below reads the written file, not the input.
        cf.setLocation(saved);
        cf.save(messages);

        Messages reading = new Messages();
        GlobalMetaData readBack = GlobalContext2MetaDataVisitor.read(reading, saved);
        assertEquals("[]", reading.all.toString());
        // reading is reused here; its emptiness was already checked before this second read.
        GlobalMetaData expected = GlobalContext2MetaDataVisitor.read(reading, opt("expected.opt", "defaultDatabasePath=db\n"
            + "[schemata\\base]\nname=base\noneFile=true\n"
            + "[databases\\mydb]\nname=mydb\nschema=base\noneFile=true\n"
            + "[classes\\" + ITEM + "]\npersistent=true\nalias=I\nunicode=true\nuseIndexes=byName\n"
            + "[classes\\" + ITEM + "\\members\\name]\nembedded=true\n"
            + "[classes\\" + ITEM + "\\members\\file]\nserialized=true\n"
            + "[indexes\\byName]\nclass=" + ITEM + "\nmembers=name\nunique=false\n"
            + "[indexes\\byName\\members\\name]\nsignificance=40\n"));
        // The two files count as equal when their dumps match as strings, so unchanged options
        // must survive the save as well as the changed ones.
        assertEquals(expected.getDump(), readBack.getDump());
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // backend=poet, set through the global configuration, is checked in the raw saved text.
        assertTrue(text, text.contains("backend=poet"));
    }
}
