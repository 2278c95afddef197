/*
 * Runs one signing job from start to process exit. It loads an external Logback configuration,
 * switches the standard streams to UTF-8, parses arguments into a Config, gets the private key and
 * chain from KeyManager, checks the chain, and has PdfSigner write the signed file. Success exits
 * with status 0, and any exception exits with status 1.
 */
package com.mycompany.jpdfsigner;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jpdfsigner {

    private static final Logger logger = LoggerFactory.getLogger(Jpdfsigner.class);
     
    public static void main(String[] args) {
        try {
            // Must come before Config.fromArgs, because the context reset here would otherwise
            // discard the DEBUG level that --debug sets.
            configureLogging();
            logger.info("Iniciando Jpdfsigner");

            // Configurar codificación UTF-8 para salida estándar y errores
            PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
            PrintStream err = new PrintStream(System.err, true, StandardCharsets.UTF_8);
            System.setOut(out);
            System.setErr(err);

            Config config = Config.fromArgs(args);
            logger.debug("Argumentos de configuración cargados correctamente.");

            KeyManager keyManager = new KeyManager(config);
            logger.debug("Administrador de claves inicializado.");

            // Each of these two calls loads the key store on its own and picks the first key
            // entry, so they refer to the same alias.
            PrivateKey privateKey = keyManager.getPrivateKey();
            Certificate[] chain = keyManager.getCertificateChain();
            logger.debug("Clave privada y cadena de certificados obtenidas.");

            // Validar la cadena de certificados
            ValidationUtils.validateCertificateChain(chain);
            logger.info("Cadena de certificados validada correctamente.");

            PdfSigner pdfSigner = new PdfSigner(config);
            logger.debug("Objeto PdfSigner creado.");

            pdfSigner.signPdf(privateKey, chain);
            logger.info("PDF firmado con éxito.");

            // Forzar cierre JVM
            System.exit(0);
        } catch (IllegalArgumentException e) {
            // Argument and configuration errors from Config, KeyManager and the integer getters
            // arrive here; anything else goes to the general handler below. Both paths exit with
            // status 1.
            logger.error("Error en los argumentos: {}", e.getMessage(), e);
            System.exit(1); // Salida con error
        } catch (Exception e) {
            logger.error("Error inesperado: {}", e.getMessage(), e);
            System.exit(1); // Salida con error
        }
    }

    private static void configureLogging() {
        // Ubicación del archivo de configuración desde la propiedad del sistema
        String logConfigPath = System.getProperty("logback.configurationFile", "logback.xml");

        try {
            File configFile = new File(logConfigPath);
            // When the file is missing, Logback keeps whatever configuration it chose at startup,
            // and only a warning is logged.
            if (configFile.exists()) {
                LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
                context.reset(); // Restablece configuraciones previas

                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(context);
                configurator.doConfigure(configFile);

                logger.info("Configuración de Logback cargada desde: {}", configFile.getAbsolutePath());
            } else {
                logger.warn("No se encontró el archivo logback.xml externo en: {}", logConfigPath);
            }
        } catch (JoranException e) {
            // The failure is logged and not rethrown, so the program still continues to sign.
            logger.error("Error al cargar la configuración de Logback: {}", e.getMessage(), e);
        }
    }
}
