/*
 * Turns command-line arguments of the form --key=value into an option map that the key and signing
 * code read through typed getters. fromArgs must run first. It prints help and exits when there
 * are no arguments or --help is given, rejects unknown keys, fills defaults for absent keys,
 * checks the required keys and may switch the root logger to DEBUG. After construction the map is
 * only read. String getters return null for keys that were neither given nor defaulted, and the
 * integer and boolean getters parse the stored text on every call.
 */
package com.mycompany.jpdfsigner;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    private final Map<String, String> options;

    /**
     * Any --key outside this set makes fromArgs throw, and the match is case-sensitive, so --Input
     * is rejected. A new option must be added here or it can never be set.
     */
    private static final Set<String> VALID_KEYS = Set.of(
            "input", "output", "method", "password", "visible", "showText", "signPage",
            "l2text", "signImage", "reason", "location", "certLevel", "sigField", 
            "llx", "lly", "urx", "ury", "pkcs11Conf", "pfxPath", "debug"
    );

    /**
     * Checked only after defaults are merged, so a key that also had a default could never be
     * reported missing.
     */
    private static final Set<String> REQUIRED_KEYS = Set.of("input", "output");

    private Config(Map<String, String> options) {
        this.options = options;
    }

    public static Config fromArgs(String[] args) {
        // Help is detected before any parsing, so --help anywhere wins even next to invalid
        // options; the match ignores case. Because of System.exit, fromArgs does not return in
        // this case.
        if (args.length == 0 || containsHelp(args)) {
            printHelp();
            System.exit(0);
        }

        Map<String, String> options = new HashMap<>();
        Map<String, String> defaults = getDefaultOptions();

        // Arguments without a leading "--" are skipped silently. A repeated key keeps its last
        // value, because put overwrites.
        for (String arg : args) {
            if (arg.startsWith("--")) {
                // The limit of 2 keeps later '=' signs in the value: "--reason=a=b" gives key
                // "reason" and value "a=b", and "--input=" gives an empty value rather than a
                // format error.
                String[] parts = arg.substring(2).split("=", 2);
                // "--debug" alone is the documented flag, so it is taken as "--debug=true".
                if (parts.length < 2 && "debug".equals(parts[0])) {
                    parts = new String[] {"debug", "true"};
                }
                if (parts.length < 2) {
                    logger.error("Formato inválido: {} (Debe ser --key=value)", arg);
                    throw new IllegalArgumentException("Formato inválido: " + arg + " (Debe ser --key=value)");
                }
                String key = parts[0];
                if (!VALID_KEYS.contains(key)) {
                    logger.error("Opción no válida: --{}", key);
                    throw new IllegalArgumentException("Opción no válida: --" + key);
                }
                options.put(key, parts[1]);
            }
        }

        // putIfAbsent lets explicit values win. For example, --signPage=3 stays "3", while an
        // absent signPage becomes "1".
        for (Map.Entry<String, String> defaultEntry : defaults.entrySet()) {
            options.putIfAbsent(defaultEntry.getKey(), defaultEntry.getValue());
        }

        for (String required : REQUIRED_KEYS) {
            if (!options.containsKey(required)) {
                logger.error("Falta argumento obligatorio: --{}", required);
                printHelp();
                throw new IllegalArgumentException("Falta argumento obligatorio: --" + required);
            }
        }

        // Only the presence of the key is checked, so any value given to --debug turns DEBUG on,
        // the same as the bare flag.
        if (options.containsKey("debug")) {
            enableDebugLogging();
        }

        // The password (or PIN) is masked so that it never reaches the log.
        Map<String, String> logged = new HashMap<>(options);
        logged.replace("password", "****");
        logger.debug("Configuración cargada correctamente: {}", logged);

        return new Config(options);
    }

    private static void enableDebugLogging() {
        // The cast requires SLF4J to be bound to Logback. Setting the root level affects every
        // logger that inherits its level.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLogger("root").setLevel(Level.DEBUG);
        logger.info("Nivel de logs configurado a DEBUG.");
    }

    private static boolean containsHelp(String[] args) {
        for (String arg : args) {
            if ("--help".equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * input, output, password, signImage, l2text, sigField, pkcs11Conf and pfxPath get no default,
     * so their getters return null when they are not given.
     */
    private static Map<String, String> getDefaultOptions() {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("method", "pfx");
        defaults.put("visible", "false");
        defaults.put("certLevel", "-1");
        defaults.put("showText", "false");
        defaults.put("reason", "");
        defaults.put("location", "");
        defaults.put("llx", "0");
        defaults.put("lly", "0");
        defaults.put("urx", "0");
        defaults.put("ury", "0");
        defaults.put("signPage", "1");
        return defaults;
    }

    private static void printHelp() {
        System.out.println("Uso: java -jar jpdfsigner.jar [opciones]");
        System.out.println("Opciones disponibles:");
        System.out.println("  --input=<ruta>            -> Ruta del archivo PDF de entrada (obligatorio).");
        System.out.println("  --output=<ruta>           -> Ruta del archivo PDF de salida firmado (obligatorio).");
        System.out.println("  --method=<método>         -> Método de firma (pfx(default) o token).");
        System.out.println("  --password=<clave>        -> Contraseña del almacén de claves.");
        System.out.println("  --visible=<true|false>    -> Indica si la firma es visible.");
        System.out.println("  --signPage=<numero>       -> Número de página para la firma (default=1).");
        System.out.println("  --signImage=<ruta>        -> Ruta de la imagen de la firma.");
        System.out.println("  --reason=<motivo>         -> Motivo de la firma.");
        System.out.println("  --location=<ubicación>    -> Ubicación de la firma.");
        System.out.println("  --certLevel=<nivel>       -> Nivel de certificación.");
        System.out.println("  --llx=<coord-x>           -> Coordenada X inferior izquierda del rectángulo.");
        System.out.println("  --lly=<coord-y>           -> Coordenada Y inferior izquierda del rectángulo.");
        System.out.println("  --urx=<coord-x>           -> Coordenada X superior derecha del rectángulo.");
        System.out.println("  --ury=<coord-y>           -> Coordenada Y superior derecha del rectángulo.");
        System.out.println("  --showText=<true|false>   -> Mostrar texto en la firma.");
        System.out.println("  --l2text=<texto>          -> Texto para la capa 2 de la firma.");
        System.out.println("  --sigField=<campo>        -> Nombre de un campo de firma preexistente.");
        System.out.println("  --pkcs11Conf=<ruta>       -> Configuración PKCS11.");
        System.out.println("  --pfxPath=<ruta>          -> Configuración de ruta del PFX.");
        System.out.println("  --debug                   -> Activa el nivel DEBUG en los mensajes de salida.");
        System.out.println("  --help                    -> Muestra esta ayuda.");
        System.out.println();
        System.out.println("Ejemplo:");
        System.out.println("  java -jar jpdfsigner.jar --input=input.pdf --output=signed.pdf --method=pfx --password=123456");
    }

    /**
     * Returns null for any key absent from the merged map.
     */
    public String getOption(String key) {
        return options.get(key);
    }

    /**
     * True for --debug in any form, because it tests presence in the same way fromArgs does.
     */
    public boolean isDebugEnabled() {
        return options.containsKey("debug");
    }

    public String getInputPath() {
        return getOption("input");
    }

    public String getOutputPath() {
        return getOption("output");
    }

    public String getMethod() {
        return getOption("method");
    }

    public String getPassword() {
        return getOption("password");
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" count as
     * false.
     */
    public boolean isVisible() {
        return Boolean.parseBoolean(getOption("visible"));
    }

    public boolean showText() {
        return Boolean.parseBoolean(getOption("showText"));
    }

    public int getSignPage() {
        return parseIntegerOption("signPage");
    }

    public String getSignImagePath() {
        return getOption("signImage");
    }

    public String getReason() {
        return getOption("reason");
    }

    public String getLocation() {
        return getOption("location");
    }

    /**
     * l2text has no default, so this returns null unless --l2text was given.
     */
    public String getl2Text() {
        return getOption("l2text");
    }

    public int getCertLevel() {
        return parseIntegerOption("certLevel");
    }

    public int getLlx() {
        return parseIntegerOption("llx");
    }

    public int getLly() {
        return parseIntegerOption("lly");
    }

    public int getUrx() {
        return parseIntegerOption("urx");
    }

    public int getUry() {
        return parseIntegerOption("ury");
    }

    public String getSigField() {
        return getOption("sigField");
    }

    public String getPkcs11Path() {
        return getOption("pkcs11Conf");
    }

    public String getPfxPath() {
        return getOption("pfxPath");
    }

    /**
     * Errors in numeric options appear at the first getter call, not in fromArgs. "--llx=10.5"
     * fails here, and a key without a value or default passes null, which parseInt also rejects
     * with NumberFormatException. Both are rethrown as IllegalArgumentException so that main
     * treats them as argument errors.
     */
    private int parseIntegerOption(String key) {
        String value = getOption(key);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.error("El valor de '{}' no es un número entero válido: {}", key, value, e);
            throw new IllegalArgumentException("El valor de '" + key + "' no es un número entero válido: " + value, e);
        }
    }
}
