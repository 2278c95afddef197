/*
 * Tests Config parsing, KeyManager loading and ValidationUtils checks in-process, where each
 * failure must surface as an exception. The same PDF and PKCS#12 fixtures are built with
 * JpdfsignerTest's builders, in this class's own temporary folder.
 */
package com.mycompany.jpdfsigner;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lowagie.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths that the jobs rest on, in-process where nothing calls System.exit. */
class RulesTest {

    @TempDir
    static Path dir;

    /**
     * Absolute paths to the fixtures, set once before any test runs.
     */
    static String pdf;
    static String p12;

    @BeforeAll
    static void fixtures() throws Exception {
        JpdfsignerTest.makePdf(dir.resolve("in.pdf"));
        JpdfsignerTest.makeKeyStore(dir.resolve("signer.p12"));
        pdf = dir.resolve("in.pdf").toString();
        p12 = dir.resolve("signer.p12").toString();
    }

    /**
     * Always puts --input and --output first, so each case differs only in its extra options.
     */
    static Config config(String... more) {
        String[] args = new String[more.length + 2];
        args[0] = "--input=in.pdf";
        args[1] = "--output=out.pdf";
        System.arraycopy(more, 0, args, 2, more.length);
        return Config.fromArgs(args);
    }

    @Test
    void configRejectsMalformedUnknownMissingAndNonInteger() {
        // The cases are an option without '=', an unknown name, a missing --input and a missing
        // --output. The non-integer level throws only when getCertLevel is called, not while
        // parsing.
        assertThrows(IllegalArgumentException.class, () -> config("--reason"));
        assertThrows(IllegalArgumentException.class, () -> config("--color=azul"));
        assertThrows(IllegalArgumentException.class, () -> Config.fromArgs(new String[] {"--output=out.pdf"}));
        assertThrows(IllegalArgumentException.class, () -> Config.fromArgs(new String[] {"--input=in.pdf"}));
        assertThrows(IllegalArgumentException.class, () -> config("--certLevel=1.5").getCertLevel());
    }

    @Test
    void keyManagerFailsAsTheCodeSays() throws Exception {
        // A missing store file, a store path given without a password, and an unknown method each
        // raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new KeyManager(config("--pfxPath=missing.p12", "--password=x")).getPrivateKey());
        assertThrows(IllegalArgumentException.class,
                () -> new KeyManager(config("--pfxPath=" + p12)).getCertificateChain());
        assertThrows(IllegalArgumentException.class,
                () -> new KeyManager(config("--method=tarjeta", "--password=x")).getPrivateKey());

        // Builds a store that holds only the certificate, under a new alias and with no key entry,
        // so loading succeeds but the private-key lookup must throw IllegalStateException.
        KeyStore source = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            source.load(in, "secreto".toCharArray());
        }
        KeyStore certOnly = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store to fill.
        certOnly.load(null, null);
        certOnly.setCertificateEntry("cert", source.getCertificate("firma"));
        Path certOnlyPath = dir.resolve("cert-only.p12");
        try (FileOutputStream out = new FileOutputStream(certOnlyPath.toFile())) {
            certOnly.store(out, "secreto".toCharArray());
        }
        assertThrows(IllegalStateException.class,
                () -> new KeyManager(config("--pfxPath=" + certOnlyPath, "--password=secreto")).getPrivateKey());
    }

    @Test
    void validationRejectsEmptyChainNonAppendableReaderAndUnsignedOutput() throws Exception {
        // Null and zero-length chains are both rejected.
        assertThrows(IllegalStateException.class, () -> ValidationUtils.validateCertificateChain(null));
        assertThrows(IllegalStateException.class, () -> ValidationUtils.validateCertificateChain(new Certificate[0]));
        // A plain reader of the unsigned fixture must be rejected.
        try (PdfReader reader = new PdfReader(pdf)) {
            assertThrows(IllegalStateException.class, () -> ValidationUtils.validateExistingSignatures(reader));
        }
        // The unsigned input, checked by path, must be rejected as holding no valid signature.
        assertThrows(IllegalStateException.class, () -> ValidationUtils.validateSignatureState(pdf));
    }
}
