/*
 * Supplies one MIDI synthesizer whose receiver drops every message and whose channels, instruments
 * and transmitters are empty, so sequencer playback produces no sound.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in sound device, not part of the game: a Synthesizer that opens and closes, hands out a
 * Receiver and discards every message, so that the JDK's sequencer can play on a machine with no
 * audio line. Chosen with -Djavax.sound.midi.Synthesizer=StubMidiDeviceProvider#StubSynthesizer
 * and -Djavax.sound.midi.Receiver=StubMidiDeviceProvider#StubSynthesizer.
 */
public class StubMidiDeviceProvider extends MidiDeviceProvider
{
    private static final MidiDevice.Info INFO = new MidiDevice.Info("StubSynthesizer", "stub", "discards all messages", "1") { };

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {INFO};
    }

    /**
     * Ignores info and builds a new device on every call, whereas the Java Sound provider contract
     * expects an IllegalArgumentException for info it does not support.
     */
    public MidiDevice getDevice(MidiDevice.Info info)
    {
        return new StubSynthesizer();
    }

    static final class StubSynthesizer implements Synthesizer
    {
        private boolean open;
        private final Receiver receiver = new Receiver()
        {
            public void send(MidiMessage message, long timeStamp)
            {
            }

            public void close()
            {
            }
        };

        public MidiDevice.Info getDeviceInfo()
        {
            return INFO;
        }

        public void open()
        {
            open = true;
        }

        public void close()
        {
            open = false;
        }

        public boolean isOpen()
        {
            return open;
        }

        public long getMicrosecondPosition()
        {
            return -1;
        }

        public int getMaxReceivers()
        {
            return -1;
        }

        public int getMaxTransmitters()
        {
            return 0;
        }

        public Receiver getReceiver()
        {
            return receiver;
        }

        public List<Receiver> getReceivers()
        {
            return Collections.singletonList(receiver);
        }

        public Transmitter getTransmitter() throws MidiUnavailableException
        {
            throw new MidiUnavailableException("no transmitters");
        }

        public List<Transmitter> getTransmitters()
        {
            return Collections.<Transmitter>emptyList();
        }

        public int getMaxPolyphony()
        {
            return 0;
        }

        public long getLatency()
        {
            return 0;
        }

        public MidiChannel[] getChannels()
        {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus()
        {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank)
        {
            return false;
        }

        public boolean loadInstrument(Instrument instrument)
        {
            return false;
        }

        public void unloadInstrument(Instrument instrument)
        {
        }

        public boolean remapInstrument(Instrument from, Instrument to)
        {
            return false;
        }

        public Soundbank getDefaultSoundbank()
        {
            return null;
        }

        public Instrument[] getAvailableInstruments()
        {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments()
        {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank)
        {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank)
        {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList)
        {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList)
        {
        }
    }
}
