/*
 * Runs the signer end to end as a child Java process, using fixtures built once in a shared
 * temporary folder, then reopens each output with the PDF library's reader to check the signatures
 * and their reason, location, position, field and certification level. start is the one process
 * launcher. exec wraps it for setup tools that must succeed, run builds the java command line, and
 * sign adds the store options and requires exit 0 plus the success message. All tests read and
 * write the same folder, so each test uses its own output names.
 */
package com.mycompany.jpdfsigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job as its users start it: Jpdfsigner in a child JVM, working in a folder that holds the
 * project's logback.xml, a two-page PDF with an empty signature field "Firma1", a PKCS#12 store
 * and a PNG.
 */
class JpdfsignerTest {

    /**
     * Success line the program prints: sign requires it, and the altered-input test requires its
     * absence.
     */
    static final String OK = "PDF firmado con éxito.";

    @TempDir
    static Path dir;

    /**
     * Exit status of a child process and its standard output and error merged into one UTF-8
     * string.
     */
    record Run(int code, String out) {
    }

    @BeforeAll
    static void fixtures() throws Exception {
        // The relative path resolves against the test JVM's working directory. The copy matters
        // because the child runs with dir as its working directory and reads the logging setup
        // from there.
        Files.copy(Path.of("logback.xml"), dir.resolve("logback.xml"));
        makePdf(dir.resolve("in.pdf"));
        makeKeyStore(dir.resolve("signer.p12"));
        // An 8 by 8 all-black image: its content is irrelevant, it only has to be a readable PNG
        // for --signImage.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("firma.png").toFile());
    }

    /**
     * Writes an unsigned two-page PDF. The signature field is added after newPage, while page two
     * is current, with its widget spanning (100,100) to (300,160).
     */
    static void makePdf(Path pdf) throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf.toFile()));
        document.open();
        document.add(new Paragraph("Página uno"));
        document.newPage();
        document.add(new Paragraph("Página dos"));
        PdfFormField field = PdfFormField.createSignature(writer);
        field.setFieldName("Firma1");
        field.setWidget(new Rectangle(100, 100, 300, 160), PdfAnnotation.HIGHLIGHT_INVERT);
        writer.addAnnotation(field);
        document.close();
    }

    /**
     * Uses keytool from the running JDK, so the test does not depend on PATH; exec fails the test
     * if keytool exits non-zero. The key and the store share one password under the alias "firma".
     */
    static void makeKeyStore(Path p12) throws Exception {
        exec(p12.getParent(), Map.of(), jdkTool("keytool"), "-genkeypair",
                "-alias", "firma", "-keyalg", "RSA", "-dname", "CN=Prueba", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "secreto", "-keypass", "secreto");
    }

    /**
     * For example, with java.home at /opt/jdk and name "java", this gives /opt/jdk/bin/java.
     */
    static String jdkTool(String name) {
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    static Run start(Path workDir, Map<String, String> env, List<String> command) throws Exception {
        // Merging stderr into stdout puts the program's log lines into Run.out.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        // Entries in env are added to, or override, the environment inherited from the test JVM.
        builder.environment().putAll(env);
        Process process = builder.start();
        // All output is read before waitFor, so the child cannot stall on a full output pipe while
        // the test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    static void exec(Path workDir, Map<String, String> env, String... command) throws Exception {
        Run run = start(workDir, env, List.of(command));
        assertEquals(0, run.code(), run.out());
    }

    static Run run(Map<String, String> env, String... args) throws Exception {
        // The child gets the test JVM's classpath, so it sees the compiled classes and all
        // dependencies. Because start runs it in dir, relative file arguments resolve against the
        // fixtures.
        List<String> command = new ArrayList<>(List.of(jdkTool("java"),
                "-cp", System.getProperty("java.class.path"), Jpdfsigner.class.getName()));
        command.addAll(List.of(args));
        return start(dir, env, command);
    }

    static void sign(String input, String output, String... more) throws Exception {
        // Relative names resolve in dir; extra options in more come after the four fixed ones.
        List<String> args = new ArrayList<>(List.of("--input=" + input, "--output=" + output,
                "--pfxPath=signer.p12", "--password=secreto"));
        args.addAll(List.of(more));
        Run run = run(Map.of(), args.toArray(String[]::new));
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains(OK), run.out());
    }

    /** Opens a written PDF and checks that every signature in it verifies. */
    static PdfReader verified(String name) throws Exception {
        PdfReader reader = new PdfReader(dir.resolve(name).toString());
        AcroFields fields = reader.getAcroFields();
        // An unsigned file loops zero times and passes, so callers assert the signature count
        // themselves. The reader is returned open for the caller's try-with-resources.
        for (String field : fields.getSignedFieldNames()) {
            assertTrue(fields.verifySignature(field).verify(), field);
        }
        return reader;
    }

    @Test
    void helpWithoutArgumentsOrAmongOthers() throws Exception {
        // The first case has no arguments. The second puts a mixed-case --HELP between a valid
        // option and an invalid one, and still expects the usage text and exit 0.
        for (String[] args : new String[][] {{}, {"--input=a.pdf", "--HELP", "--bad"}}) {
            Run run = run(Map.of(), args);
            assertEquals(0, run.code(), run.out());
            assertTrue(run.out().contains("Uso: java -jar jpdfsigner.jar [opciones]"), run.out());
        }
    }

    @Test
    void signsInvisiblyWithPfx() throws Exception {
        sign("in.pdf", "invisible.pdf", "--reason=Aprobado", "--location=Madrid");
        try (PdfReader reader = verified("invisible.pdf")) {
            AcroFields fields = reader.getAcroFields();
            List<String> names = fields.getSignedFieldNames();
            assertEquals(1, names.size());
            PdfPKCS7 pkcs7 = fields.verifySignature(names.get(0));
            assertEquals("Aprobado", pkcs7.getReason());
            assertEquals("Madrid", pkcs7.getLocation());
        }
    }

    @Test
    void signsVisiblyInRectangleOnPageTwo() throws Exception {
        sign("in.pdf", "visible.pdf", "--visible=true", "--signPage=2", "--llx=36", "--lly=36", "--urx=236",
                "--ury=106", "--signImage=firma.png", "--showText=true", "--l2text=Firmado por Prueba");
        try (PdfReader reader = verified("visible.pdf")) {
            AcroFields fields = reader.getAcroFields();
            float[] position = fields.getFieldPositions(fields.getSignedFieldNames().get(0));
            // getFieldPositions gives the page first and then llx, lly, urx, ury, so this checks
            // page 2 and the exact rectangle that was passed.
            assertArrayEquals(new float[] {2, 36, 36, 236, 106}, position);
        }
    }

    @Test
    void signsExistingFieldWithCertificationLevel() throws Exception {
        sign("in.pdf", "field.pdf", "--visible=true", "--sigField=Firma1", "--certLevel=1");
        try (PdfReader reader = verified("field.pdf")) {
            assertEquals(List.of("Firma1"), reader.getAcroFields().getSignedFieldNames());
            // Level 1 is the library's certification level that allows no further changes.
            assertEquals(1, reader.getCertificationLevel());
        }
    }

    @Test
    void signsWithSoftHsmToken() throws Exception {
        // The token folder and config live inside the temp folder. SOFTHSM2_CONF is passed to
        // softhsm2-util, keytool and the signer so all three see the same token. This test needs
        // softhsm2-util on PATH and the library at the path written below.
        Path tokens = Files.createDirectories(dir.resolve("tokens"));
        Path conf = Files.writeString(dir.resolve("softhsm2.conf"), "directories.tokendir = " + tokens + "\n");
        Map<String, String> env = Map.of("SOFTHSM2_CONF", conf.toString());
        exec(dir, env, "softhsm2-util", "--init-token", "--free", "--label", "firma", "--pin", "1234", "--so-pin", "5678");
        Files.writeString(dir.resolve("pkcs11.cfg"),
                "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
        // Copies the PKCS#12 key and certificate into the token through SunPKCS11, with the token
        // PIN as the destination store password. A PKCS11 destination store is named NONE.
        exec(dir, env, jdkTool("keytool"), "-importkeystore",
                "-srckeystore", "signer.p12", "-srcstoretype", "PKCS12", "-srcstorepass", "secreto",
                "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-providerclass", "sun.security.pkcs11.SunPKCS11",
                "-providerarg", "pkcs11.cfg", "-deststorepass", "1234");

        Run run = run(env, "--method=token", "--pkcs11Conf=pkcs11.cfg", "--password=1234", "--input=in.pdf",
                "--output=token.pdf");
        assertEquals(0, run.code(), run.out());
        try (PdfReader reader = verified("token.pdf")) {
            assertEquals(1, reader.getAcroFields().getSignedFieldNames().size());
        }

        // The same token with a wrong PIN must fail with exit status 1.
        run = run(env, "--method=token", "--pkcs11Conf=pkcs11.cfg", "--password=0000", "--input=in.pdf",
                "--output=wrong-pin.pdf");
        assertEquals(1, run.code(), run.out());
    }

    @Test
    void keepsEarlierSignatureAndRefusesAlteredOne() throws Exception {
        // The second run signs an already signed file. Two verifying signed names show the first
        // signature survived alongside the new one.
        sign("in.pdf", "first.pdf");
        sign("first.pdf", "second.pdf");
        try (PdfReader reader = verified("second.pdf")) {
            assertEquals(2, reader.getAcroFields().getSignedFieldNames().size());
        }

        // Byte 11 lies in the header's binary comment, inside the first signature's signed range.
        byte[] bytes = Files.readAllBytes(dir.resolve("first.pdf"));
        bytes[11] ^= 1;
        Files.write(dir.resolve("altered.pdf"), bytes);
        Run run = run(Map.of(), "--input=altered.pdf", "--output=refused.pdf", "--pfxPath=signer.p12",
                "--password=secreto");
        // The signer must refuse the altered input with exit 1 and never print the success
        // message.
        assertEquals(1, run.code(), run.out());
        assertFalse(run.out().contains(OK), run.out());
    }

    @Test
    void debugLinesOnlyWithDebugOption() throws Exception {
        // The store file does not exist, so this run fails, but it still logs enough to show
        // whether debug lines appear.
        String[] args = {"--input=in.pdf", "--output=none.pdf", "--pfxPath=missing.p12", "--password=x"};
        assertFalse(run(Map.of(), args).out().contains(" DEBUG "));
        String[] withDebug = {args[0], args[1], args[2], args[3], "--debug=true"};
        assertTrue(run(Map.of(), withDebug).out().contains(" DEBUG "));
        // A bare --debug with no value must also enable debug lines, and the password value must
        // not appear anywhere in the output, even at debug level.
        String bare = run(Map.of(), args[0], args[1], args[2], "--password=secreto", "--debug").out();
        assertTrue(bare.contains(" DEBUG "), bare);
        assertFalse(bare.contains("secreto"), bare);
    }

    @Test
    void argumentErrorExitsWithOne() throws Exception {
        // An unknown option must end the run with status 1 and be named in the message.
        Run run = run(Map.of(), "--input=in.pdf", "--output=out.pdf", "--color=azul");
        assertEquals(1, run.code(), run.out());
        assertTrue(run.out().contains("Opción no válida: --color"), run.out());
    }
}
