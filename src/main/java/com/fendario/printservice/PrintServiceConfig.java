/*
 * Holds one lazily created Config with the PDFConverter class to use; buildConfig always replaces
 * it with an empty Config, dropping any converter set earlier.
 */
package com.fendario.printservice;

public class PrintServiceConfig {
    private static Config config;
    public static Config buildConfig() {
        config = new Config();
        return config;
    }

    public static Config getConfig() {
        if (config != null)
            return config;
        return buildConfig();
    }

    public static class Config {
        /**
         * Stays null until setConverter is called.
         */
        Class<? extends PDFConverter> converter;

        public void setConverter(Class<? extends PDFConverter> converter) {
            this.converter = converter;
        }

        public Class<? extends PDFConverter> getConverter() {
            return converter;
        }
    }
}
