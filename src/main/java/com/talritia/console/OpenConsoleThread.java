/*
 * Runnable that, when run, creates a Console and hands it the port and command handler given at
 * construction.
 */
package com.talritia.console;

public class OpenConsoleThread implements Runnable {

    private int port;
    private ConsoleCommandHandler handler;

    public OpenConsoleThread(int port, ConsoleCommandHandler handler) {
        this.port = port;
        this.handler = handler;
    }

    @Override
    public void run() {
        Console console = new Console();
        console.listen(port, handler);
    }

}
