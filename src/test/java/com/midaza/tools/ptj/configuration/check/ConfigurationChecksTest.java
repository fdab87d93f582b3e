/*
 * Loads ptj.opt text into ConfigurationFile the way the options editor does, then runs its
 * integrity and consistency checks against the compiled Item class and compares the returned
 * counts and messages. Each test writes or names an options file in its own temporary folder,
 * loads it with a Messages collector, and inspects what loading reported before it checks, repairs
 * or saves. Messages records every reported message as severity and text, so one assertion can
 * compare the whole list in order. The enhance path points at whatever holds Item.class, so the
 * checks see Item's declared fields name, age and file.
 */
package com.midaza.tools.ptj.configuration.check;

import com.midaza.tools.optionseditor.appl.ConfigurationFile;
import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.model.Item;
import com.midaza.tools.util.app.CompilationDumper;
import com.midaza.tools.util.app.OutputMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * A ptj.opt loaded into the configuration model as the options editor loads it, then checked.
 */
public class ConfigurationChecksTest {

    /**
     * Fully qualified name of Item. It serves as the section key in the options text and as part
     * of the expected messages.
     */
    static final String ITEM = Item.class.getName();

    /**
     * Gives each test a fresh directory that is deleted afterwards. Because newFile fails if the
     * file already exists, the text-based load can be called only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps each message as "severity text". */
    public static class Messages extends CompilationDumper {
        /**
         * Messages in the order they were reported, each formatted as severity, a space, then the
         * text, e.g. "0 Index 'byNick' ...".
         */
        public final List<String> all = new ArrayList<String>();
        public void report(OutputMessage msg) {
            all.add(msg.getSeverity() + " " + msg.getMessage());
            // Passing the message on keeps the base class's handling. plainReport below is
            // overridden to do nothing.
            super.report(msg);
        }
        protected void plainReport(String text) {
        }
    }

    /**
     * Writes the text as UTF-8 to ptj.opt in the test's folder and loads that file.
     */
    private ConfigurationFile load(Messages messages, String text) throws Exception {
        File opt = tmp.newFile("ptj.opt");
        Files.write(opt.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return load(messages, opt);
    }

    /** The editor's load: options file, enhance path (where Item.class is), load. */
    public static ConfigurationFile load(Messages messages, File opt) throws Exception {
        ConfigurationFile cf = new ConfigurationFile();
        cf.setLocation(opt);
        // Item's code source, turned into a File through its URI, is the directory or jar
        // containing Item.class. The checks read that class file.
        cf.setEnhancePath(new File[] {new File(Item.class.getProtectionDomain().getCodeSource().getLocation().toURI())});
        // Everything load reports goes to messages, which the tests then assert on.
        cf.load(messages);
        return cf;
    }

    @Test
    public void aFaultyOptionsFileIsReported() throws Exception {
        Messages loading = new Messages();
        ConfigurationFile cf = load(loading, "oneFile=true\n"
            + "containerType=lset\n"
            + "[classes\\" + ITEM + "]\npersistent=true\nuseIndexes=byNick\n"
            + "[indexes\\byNick]\nclass=" + ITEM + "\nmembers=nick\n");
        // Loading reports the deprecated key with severity 1 and the obsolete key with severity 2.
        // The index member 'nick' is not reported here.
        assertEquals("[1 Deprecated key: 'oneFile'., 2 Obsolete key: 'containerType'. ]", loading.all.toString());

        Messages checking = new Messages();
        // Integrity finds nothing. Consistency finds one problem: Item declares no field 'nick'.
        assertEquals(0, cf.checkIntegrity(checking));
        assertEquals(1, cf.checkConsistency(checking));
        assertEquals("[0 Index 'byNick' is based on class '" + ITEM + "', which does not have declared field 'nick'.]",
            checking.all.toString());
        // ensureConsistency fixes the same one problem by dropping 'nick', which leaves byNick
        // with zero members.
        assertEquals(1, cf.ensureConsistency(new Messages()));
        assertEquals(0, cf.getPersistenceConfiguration().getIndexConfiguration("byNick").getMembers().length);
    }

    @Test
    public void loadingRepairsIndexesWithoutClassOrWithUnusedMembers() throws Exception {
        Messages loading = new Messages();
        // The members\age section configures a member that members=name does not list. Loading
        // removes it, reports it with severity 0 and counts one discard.
        ConfigurationFile cf = load(loading, "[classes\\" + ITEM + "]\npersistent=true\nuseIndexes=byName\n"
            + "[indexes\\byName]\nclass=" + ITEM + "\nmembers=name\n"
            + "[indexes\\byName\\members\\age]\nsignificance=8\n");
        assertEquals("[0 Removing unused index member configuration 'age' from index definition 'byName'.]",
            loading.all.toString());
        assertEquals(1, cf.getNumberOfDiscards());
        assertFalse(cf.getPersistenceConfiguration().getIndexConfiguration("byName").existsIndexMemberConfiguration("age"));
        // A configuration repaired while loading can still be saved.
        assertTrue(cf.isSaveable());
    }

    @Test
    public void aMissingOptionsFileStartsAFreshConfigurationThatIsCheckedAndSaved() throws Exception {
        // new.opt is never created, so load takes the not-found path.
        File opt = new File(tmp.getRoot(), "new.opt");
        Messages loading = new Messages();
        ConfigurationFile cf = load(loading, opt);
        // Only the first message is checked, by prefix. The full list is the failure text.
        assertTrue(loading.all.toString(), loading.all.get(0).startsWith("0 Options File not found, creating fresh."));
        // The fresh configuration already yields a class configuration for Item, which is used
        // without a null check.
        ClassConfiguration item = cf.getPersistenceConfiguration().getClassConfiguration(ITEM);
        item.setPersistenceCapable(true);
        item.setAlias("I");
        item.setAliasIsDefault(false);
        // Once Item is persistent with its own alias, consistency reports one problem. The last
        // test shows it is the field 'file' of type java.io.File.
        assertEquals(1, cf.checkConsistency(new Messages()));
        assertTrue(cf.isSaveable());
        // save writes to the location set by load, which is new.opt, so afterwards the file holds
        // Item's class section.
        cf.save(new Messages());
        assertTrue(new String(Files.readAllBytes(opt.toPath()), StandardCharsets.UTF_8).contains("[classes\\" + ITEM + "]"));
    }

    @Test
    public void aChangedClassIsCheckedAgainstItsClassFile() throws Exception {
        ConfigurationFile cf = load(new Messages(), "[classes\\" + ITEM + "]\npersistent=true\n");
        ClassesPersistenceConfiguration conf = cf.getPersistenceConfiguration();
        ClassConfiguration item = conf.getClassConfiguration(ITEM);
        // Right after loading, the check reports nothing, even though Item has a java.io.File
        // field.
        assertEquals(0, cf.checkConsistency(new Messages()));
        item.setAlias("I");
        item.setAliasIsDefault(false);
        Messages checking = new Messages();
        // After the alias change, the same check reads Item's class file and reports the File
        // field.
        assertEquals(1, cf.checkConsistency(checking));
        assertEquals("[0 Class '" + ITEM + "' has field 'file' of non-persistence-capable type 'java.io.File'.]",
            checking.all.toString());
        // The repair marks 'file' as serialized, after which the check finds nothing.
        cf.ensureConsistency(new Messages());
        assertTrue(item.getMemberConfiguration("file").getSerialized());
        assertEquals(0, cf.checkConsistency(new Messages()));
    }
}
