/*
 * Writes a signed copy of the input PDF. It reads the file in append mode, lets validation reject
 * it, then opens a signature stamper over a new output file, sets the signature appearance from
 * Config, attaches the key and chain, and writes the result when the stamper closes. The written
 * file is checked afterwards. The reader, stream and stamper are closed on every path, and errors
 * are logged and rethrown unchanged.
 */
package com.mycompany.jpdfsigner;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSigner {

    private static final Logger logger = LoggerFactory.getLogger(PdfSigner.class);
    private final Config config;

    public PdfSigner(Config config) {
        this.config = config;
        logger.debug("Configuración inicializada en PdfSigner.");
    }

    public void signPdf(PrivateKey privateKey, Certificate[] chain) throws IOException, DocumentException {
        logger.info("Iniciando proceso de firma del PDF.");
        
        logger.debug("Ruta de input: {}", config.getInputPath());

        // Cargar el archivo PDF
        PdfReader reader = new PdfReader(config.getInputPath());
        // Append mode keeps the original bytes, so signatures already in the file stay valid. It
        // is set before the stamper is created, which is the point where it takes effect.
        reader.setAppendable(true); // Permitir agregar la firma en modo incremental
        logger.info("Archivo PDF cargado correctamente desde: {}", config.getInputPath());

        // Validar firmas existentes antes de continuar
        try {
            // Runs before the output file is opened, so a rejected input leaves no output file.
            // The reader is not yet a resource, so it is closed by hand here.
            ValidationUtils.validateExistingSignatures(reader);
        } catch (RuntimeException e) {
            reader.close();
            throw e;
        }

        // Crear un PdfStamper para manejar las firmas
        // The stamper closes the reader; as a resource it is also closed if the output fails.
        try (reader; FileOutputStream outputStream = new FileOutputStream(config.getOutputPath())) {
            logger.debug("Abriendo flujo de salida para el archivo firmado: {}", config.getOutputPath());
            // '\0' keeps the input's PDF version, a null temp file keeps the work in memory, and
            // true writes an incremental update.
            try (PdfStamper stamper = PdfStamper.createSignature(reader, outputStream, '\0', null, true)) {

                // Every appearance and crypto setting must be made inside this block, because the
                // signature is built and written when the stamper closes.
                PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
                appearance.setReason(config.getReason());
                appearance.setLocation(config.getLocation());

                logger.debug("Razón de la firma: '{}', Ubicación: '{}'", config.getReason(), config.getLocation());

                // Configurar nivel de certificación
                appearance.setCertificationLevel(config.getCertLevel());
                logger.debug("Nivel de certificación configurado: {}", config.getCertLevel());

                // Usar las capas de apariencia de Acrobat 6
                appearance.setAcro6Layers(true);

                String sigField;

                // Configurar firma visible
                if (config.isVisible()) {
                    // Usar el campo indicado si se proporcionó un nombre
                    sigField = config.getSigField();
                    // With no field name, a new field is created and named with the current time
                    // in milliseconds. For example, --llx=100 --lly=100 --urx=300 --ury=150 gives
                    // a 200 by 50 point box on page signPage; with all coordinates left at their
                    // default of 0, the box has no size.
                    if (sigField == null || sigField.isEmpty()) {
                        // No se pasó, crear el campo
                        sigField = "sigField" + System.currentTimeMillis();
                        float llx = config.getLlx();
                        float lly = config.getLly();
                        float urx = config.getUrx();
                        float ury = config.getUry();
                        Rectangle rect = new Rectangle(llx, lly, urx, ury);

                        appearance.setVisibleSignature(rect, config.getSignPage(), sigField);
                        logger.debug("Firma visible configurada en coordenadas: {},{},{},{}", llx, lly, urx, ury);
                    } else {
                        // An existing field keeps its own page and rectangle, so the coordinates
                        // and signPage are not used in this branch.
                        appearance.setVisibleSignature(sigField);
                        logger.debug("Firma visible asignada al campo existente: {}", sigField);
                    }
                }

                // Configurar la imagen de la firma si es visible
                if (config.isVisible()) {
                    String signImagePath = config.getSignImagePath();
                    // The image is applied only when --signImage is given. Because of the
                    // isVisible check above, an invisible signature ignores it.
                    if (signImagePath != null) {
                        Image image = Image.getInstance(signImagePath);
                        appearance.setImage(image);
                        // A negative scale makes the library fit the image inside the rectangle
                        // while keeping its proportions.
                        appearance.setImageScale(-1);
                        logger.info("Imagen de firma cargada desde: {}", signImagePath);
                    }
                }

                // Configurar el texto de la firma
                if (config.showText()) {
                    // l2text has no default, so this is null unless --l2text was given. Layer 4
                    // text is emptied in both branches.
                    appearance.setLayer2Text(config.getl2Text());
                    appearance.setLayer4Text("");
                    Font font = FontFactory.getFont("Helvetica", 10, Font.BOLD);
                    appearance.setLayer2Font(font);
                    logger.info("Texto de firma aplicado: {}", config.getl2Text());
                } else {
                    appearance.setLayer2Text("");
                    appearance.setLayer4Text("");
                    logger.debug("Texto de firma omitido.");
                }

                // Configurar la firma criptográfica
                appearance.setCrypto(privateKey, chain, null, PdfName.ADOBE_PPKLITE);
                logger.info("Configuración de firma criptográfica completada.");
            }
            // Reached only after the stamper has closed, so the signature has been written.
            logger.info("Firma del PDF completada exitosamente: {}", config.getOutputPath());

            // Validar que la firma fue aplicada correctamente
            ValidationUtils.validateSignatureState(config.getOutputPath());
        } catch (Exception e) {
            // By the time this runs, try-with-resources has already closed the stamper, stream and
            // reader. Rethrowing keeps the original exception type for main.
            logger.error("Error durante la firma del PDF: {}", e.getMessage(), e);
            throw e;
        }
    }

}
