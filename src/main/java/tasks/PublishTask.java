package tasks;

import app.nearby.NearbyRadioHandler;

/**
 * Posted to the main looper by NearbyRadioHandler.publishState when a state change happens on
 * another thread.
 */
public final class PublishTask implements Runnable {
    public final NearbyRadioHandler controller;

    public PublishTask(NearbyRadioHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Runs on the main looper, so publishState hands the state to the event sink.
        this.controller.publishState();
    }
}
