package app.ui;

/**
 * Base type of the engine that AppController starts and releases.
 */
public class Screen {
}
