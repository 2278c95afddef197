/*
 * Loads a key store from either a PKCS#12 file or a PKCS#11 token, as chosen by the method option,
 * and hands out the private key and certificate chain of the first key entry. Each public getter
 * loads the store again and picks the alias again, so both take the first key entry in the store's
 * alias order. The single password option serves as the PKCS#12 file password, the key password
 * and the token PIN.
 */
package com.mycompany.jpdfsigner;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyManager {

    private static final Logger logger = LoggerFactory.getLogger(KeyManager.class);
    private final Config config;

    static {
        // Runs once when the class loads and adds BouncyCastle only if no provider named "BC" is
        // already registered.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
            logger.debug("Proveedor BouncyCastle registrado correctamente.");
        }
    }

    public KeyManager(Config config) {
        if (config == null) {
            logger.error("El objeto de configuración no puede ser nulo.");
            throw new IllegalArgumentException("El objeto de configuración no puede ser nulo.");
        }
        this.config = config;
    }

    public PrivateKey getPrivateKey() throws Exception {
        logger.debug("Obteniendo la clave privada del almacén.");

        KeyStore keyStore = loadKeyStore();
        String alias = getAliasFromKeyStore(keyStore);
        String password = config.getOption("password");

        // loadKeyStore rejects only a null password, so an empty password gets through store
        // loading and is refused here, before getKey.
        if (password == null || password.isEmpty()) {
            logger.error("La contraseña de la clave privada no está configurada.");
            throw new IllegalArgumentException("La contraseña de la clave privada no está configurada.");
        }

        logger.info("Clave privada obtenida exitosamente.");
        // The cast assumes the chosen key entry holds a private key. A key entry of another kind
        // would fail here with ClassCastException.
        return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
    }

    public Certificate[] getCertificateChain() throws Exception {
        logger.debug("Obteniendo la cadena de certificados del almacén.");

        KeyStore keyStore = loadKeyStore();
        String alias = getAliasFromKeyStore(keyStore);

        logger.info("Cadena de certificados obtenida exitosamente.");
        // KeyStore.getCertificateChain returns null when the alias has no chain, and that null is
        // passed straight to the caller.
        return keyStore.getCertificateChain(alias);
    }

    private KeyStore loadKeyStore() throws Exception {
        String method = config.getMethod();

        logger.debug("Cargando el almacén de claves usando el método: {}", method);

        if (method == null || method.isEmpty()) {
            logger.error("El método de carga de claves no está configurado.");
            throw new IllegalArgumentException("El método de carga de claves no está configurado.");
        }

        // Lower-casing accepts "PFX" or "Token". The method is never null in practice, because
        // Config supplies "pfx" by default.
        switch (method.toLowerCase()) {
            case "pfx" -> {
                String pfxPath = config.getOption("pfxPath");
                String password = config.getOption("password");

                // Only null is rejected here. An empty password still reaches KeyStore.load, and
                // an existing file is checked in loadPFXKeyStore.
                if (pfxPath == null || password == null) {
                    logger.error("La configuración de PFX está incompleta.");
                    throw new IllegalArgumentException("La configuración de PFX está incompleta.");
                }

                logger.info("Cargando almacén de claves PFX desde: {}", pfxPath);
                return loadPFXKeyStore(pfxPath, password);
            }
            case "token" -> {
                String pkcs11Path = config.getOption("pkcs11Conf");
                String password = config.getOption("password");

                if (pkcs11Path == null || password == null) {
                    logger.error("La configuración de PKCS11 está incompleta.");
                    throw new IllegalArgumentException("La configuración de PKCS11 está incompleta.");
                }

                return loadPKCS11KeyStore(pkcs11Path, password);
            }
            default -> {
                logger.error("Método no soportado: {}", method);
                throw new IllegalArgumentException("Método no soportado: " + method);
            }
        }
    }

    private KeyStore loadPFXKeyStore(String pfxPath, String password) throws Exception {
        File pfxFile = new File(pfxPath);

        if (!pfxFile.exists() || !pfxFile.isFile()) {
            logger.error("El archivo PFX especificado no existe: {}", pfxPath);
            throw new IllegalArgumentException("El archivo PFX especificado no existe: " + pfxPath);
        }

        // Loading with the password also checks the file's integrity, so a wrong password makes
        // load throw instead of returning an empty store.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(pfxFile)) {
            keyStore.load(fis, password.toCharArray());
        }
        logger.info("Almacén PFX cargado correctamente desde: {}", pfxPath);
        return keyStore;
    }

    /**
     * configPath is the SunPKCS11 configuration file passed to configure. configure returns a new
     * provider instance, and the key store uses that instance directly. The key store works even
     * if addProvider declines a provider with the same name.
     */
    private KeyStore loadPKCS11KeyStore(String configPath, String pin) throws Exception {
        // The file is checked up front, so a bad path gives a clear argument error rather than a
        // provider configuration failure.
        File pkcs11File = new File(configPath);

        if (!pkcs11File.exists() || !pkcs11File.isFile()) {
            logger.error("El archivo de configuración PKCS11 especificado no existe: {}", configPath);
            throw new IllegalArgumentException("El archivo de configuración PKCS11 especificado no existe: " + configPath);
        }

        // Security.getProvider returns null when the JDK has no SunPKCS11 provider, and the call
        // on it then fails.
        Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure(configPath);
        Security.addProvider(pkcs11Provider);

        KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
        // The null stream is correct for a token, because its entries live on the device. The PIN
        // logs in to the token.
        keyStore.load(null, pin.toCharArray());
        logger.info("Almacén PKCS11 cargado correctamente desde: {}", configPath);
        return keyStore;
    }

    private String getAliasFromKeyStore(KeyStore keyStore) throws Exception {
        logger.debug("Buscando el alias válido de la clave privada en el almacén.");

        // Certificate-only entries are skipped and the first key entry is returned. A store with
        // no key entry throws IllegalStateException, which main reports as an unexpected error.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                logger.info("Alias encontrado en el almacén: {}", alias);
                return alias;
            }
        }

        logger.error("No se encontró una clave privada en el almacén de claves.");
        throw new IllegalStateException("No se encontró una clave privada en el almacén de claves.");
    }
}
