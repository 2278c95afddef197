/*
 * Runs static checks around PDF signing, reporting through one shared SLF4J logger and signalling
 * failure by throwing IllegalStateException rather than returning a status. One method rejects an
 * absent certificate chain. Another inspects the signatures already present in an open PdfReader
 * before a new one is added. The third reopens the written file by path and requires at least one
 * signature, all of which must verify. No state is kept between calls, but the existing-signature
 * check needs a reader whose isAppendable returns true.
 */
package com.mycompany.jpdfsigner;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtils {
    private static final Logger logger = LoggerFactory.getLogger(ValidationUtils.class);

    /**
     * A null chain and a zero-length chain both throw; otherwise only the count is logged at info
     * level and each certificate's toString at debug level.
     */
    public static void validateCertificateChain(Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            throw new IllegalStateException("La cadena de certificados está vacía.");
        }
        logger.info("Certificados cargados correctamente. Tamaño de la cadena: {}", chain.length);
        for (Certificate cert : chain) {
            logger.debug("Certificado: {}", cert.toString());
        }
    }

    /**
     * Valida las firmas existentes y registra los detalles.
     * Lanza una excepción si detecta alguna anomalía.
     *
     * @param reader Lector del PDF.
     */
    public static void validateExistingSignatures(PdfReader reader) {
        // This check runs before any signature is read, so a reader that is not appendable fails
        // even when the PDF holds no signatures.
        if (!reader.isAppendable()) {
            logger.error("El PDF no está en modo incremental. Esto puede invalidar firmas previas.");
            throw new IllegalStateException("El PDF no está en modo incremental.");
        }

        AcroFields acroFields = reader.getAcroFields();
        List<String> signatureNames = acroFields.getSignedFieldNames();

        if (!signatureNames.isEmpty()) {
            logger.info("Firmas previas detectadas:");
            for (String name : signatureNames) {
                logger.info("- Firma existente: {}", name);

                // Partial coverage only produces a warning and processing continues, unlike the
                // verification and date checks below, which throw.
                if (!acroFields.signatureCoversWholeDocument(name)) {
                    logger.warn("Firma '{}' no cubre todo el documento.", name);
                }

                try {
                    // The first signature that fails verification throws and ends the loop, so
                    // later names in the list are never examined.
                    PdfPKCS7 pkcs7 = acroFields.verifySignature(name);
                    boolean verifies = pkcs7.verify();
                    logger.info("La firma '{}' es criptográficamente válida: {}", name, verifies);
                    if (!verifies) {
                        throw new IllegalStateException("Firma '" + name + "' no es válida.");
                    }

                    Calendar signingTime = pkcs7.getSignDate();
                    logger.info("Firma '{}' realizada el {}.", name, signingTime.getTime());

                    // A signing time later than the current clock is treated as invalid; an
                    // earlier or equal time passes.
                    if (signingTime.after(Calendar.getInstance())) {
                        logger.error("La firma '{}' tiene una fecha en el futuro: {}", name, signingTime.getTime());
                        throw new IllegalStateException("La firma tiene una fecha inválida.");
                    }

                    // The certificates are only counted and logged, not validated against any
                    // trust source.
                    Certificate[] certificates = pkcs7.getCertificates();
                    if (certificates != null) {
                        logger.info("Certificados utilizados en la firma '{}': {}", name, certificates.length);
                    }
                } catch (GeneralSecurityException e) {
                    logger.error("Error al validar la firma '{}': {}", name, e.getMessage(), e);
                    // Converts the checked GeneralSecurityException into an unchecked exception,
                    // keeping the cause, so callers need not declare it. The IllegalStateException
                    // thrown inside the try is not caught here and propagates unchanged.
                    throw new IllegalStateException("Error al validar la firma '" + name + "'.", e);
                }
            }
        } else {
            logger.info("No se detectaron firmas previas.");
        }
    }

    /**
     * Valida el estado de las firmas tras realizar una operación.
     * Lanza una excepción si detecta firmas inválidas.
     *
     * @param dest Ruta del PDF operado.
     * @throws IOException si ocurre un error al leer el archivo.
     */
    public static void validateSignatureState(String dest) throws IOException {
        // Try-with-resources closes the reader on every path, including when a check below throws.
        try (PdfReader reader = new PdfReader(dest)) {
            AcroFields acroFields = reader.getAcroFields();
            List<String> signatureNames = acroFields.getSignedFieldNames();

            // Here an empty list is an error because the operation should have produced a
            // signature, whereas validateExistingSignatures accepts a document with none.
            if (signatureNames.isEmpty()) {
                logger.error("No se detectaron firmas en el documento firmado.");
                throw new IllegalStateException("No se detectaron firmas en el documento firmado.");
            }

            logger.info("Validación post-firma: El documento contiene las siguientes firmas:");
            for (String name : signatureNames) {
                logger.info("- Firma válida: {}", name);

                try {
                    // Only cryptographic validity is rechecked; coverage and signing time are not
                    // examined after the operation.
                    PdfPKCS7 pkcs7 = acroFields.verifySignature(name);
                    boolean verifies = pkcs7.verify();
                    logger.info("La firma '{}' es criptográficamente válida: {}", name, verifies);
                    if (!verifies) {
                        throw new IllegalStateException("Firma '" + name + "' no válida tras la operación.");
                    }
                } catch (GeneralSecurityException e) {
                    logger.error("Error al validar la firma '{}': {}", name, e.getMessage(), e);
                    throw new IllegalStateException("Error al validar la firma '" + name + "'.", e);
                }
            }
        }
    }
}
