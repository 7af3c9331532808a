/*
 * Keeps one bus connection and sends and receives messages over it. Outgoing messages go through
 * pushMessages, which writes to the first open session and stamps the send time that the heartbeat
 * loop in run watches. messageReceived matches replies by serial: it completes a blocking Task
 * from pushMessageAndWait, fires and removes a registered callback, and then dispatches the
 * message to the service object and method that the context's factory maps to its code. Serials
 * join a 16-bit counter with a source id built from the module and instance ids. The once-a-second
 * checkWaitingMessages sweep fails callbacks that got no reply in time with Timeout.
 */
package com.talritia.bus.core.net.handler;

import com.talritia.bus.core.net.exception.LoginModuleException;
import com.talritia.bus.core.net.exception.NeedReloginException;
import com.talritia.bus.core.net.exception.ProtocolException;
import com.talritia.bus.core.net.excuteService.TalritiaMessageHandlerService;
import com.talritia.bus.core.net.listener.TalritiaMessageListener;
import com.talritia.bus.core.net.listener.TalritiaMessageListenerService;
import com.talritia.bus.core.net.protocol.message.AbstractTalritiaMessage;
import com.talritia.bus.core.net.protocol.message.TalritiaMessage;
import com.talritia.bus.net.protocol.message.ClientProtocolError;
import com.talritia.bus.net.protocol.message.TalritiaClientMessage;
import com.talritia.bus.net.protocol.message.TalritiaClientPushMessage;
import com.talritia.bus.net.protocol.message.NotifyNeedRelogin;
import com.talritia.bus.net.protocol.message.loginmodule.HeartBeat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class DefaultTalritiaHandler extends AbstractTalritiaHandler
        implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DefaultTalritiaHandler.class);

    /**
     * A heartbeat is due after 90 seconds with no write, but the loop only checks every 30
     * seconds, so one may go out up to about 120 seconds after the last write.
     */
    private static final int PUSH_MESSAGE_DELAY = 90 * 1000;
    private static final int THREAD_SLEEP = 30 * 1000;

    /**
     * Writes always go to the first entry; sessions are added when a connection from the bus
     * address is created and removed when it closes.
     */
    private List<IoSession> sessions = Collections.synchronizedList(new ArrayList<IoSession>());

    /**
     * Starts at 1; only the low 16 bits are used, so after 65535 the next serial counter is 0.
     */
    private AtomicInteger serialGen = new AtomicInteger(1);

    /**
     * Blocking waits keyed by full serial; messageReceived completes them and pushMessageAndWait
     * removes them in its finally block.
     */
    private Map<Integer, Task> taskMap = new ConcurrentHashMap<Integer, Task>();

    /**
     * Stays -1 until the first write, which keeps the heartbeat loop from sending before anything
     * has gone out.
     */
    private volatile long lastPushMessageTime = -1;

    /**
     * A pending callback with its send time; isTimeout turns true once more than 10000 ms have
     * passed, e.g. sent at 1000 and checked at 11001.
     */
    private class WaitingMessage {
        public IReturnMessage callback;

        public boolean isTimeout() {
            if ((System.currentTimeMillis() - sendTime) > 10000)
                return true;
            else
                return false;
        }

        public WaitingMessage(IReturnMessage callback) {
            this.callback = callback;
            this.sendTime = System.currentTimeMillis();
        }

        public long sendTime;
    }

    /**
     * A plain HashMap, so every access goes through a synchronized block on the map itself.
     */
    private final Map<Integer, WaitingMessage> waitingMessageList = new HashMap<Integer, WaitingMessage>();

    @Override
    public <T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg) throws TimeoutException {
        // Default wait of one minute.
        return pushMessageAndWait(msg, 1);
    }

    /**
     * Runs every second when scheduled, so a callback is failed between 10 and about 11 seconds
     * after its send.
     */
    @Scheduled(fixedRate = 1000)
    public void checkWaitingMessages() {
        // Timed-out entries are collected under the lock and their callbacks run after it is
        // released, so a slow callback does not hold up replies or new registrations.
        List<WaitingMessage> timeoutList = new ArrayList<WaitingMessage>();
        synchronized (waitingMessageList) {
            // Copying the keys first lets entries be removed during the loop.
            Integer[] serials = waitingMessageList.keySet().toArray(new Integer[0]);
            for (Integer serial : serials) {
                WaitingMessage wm = waitingMessageList.get(serial);
                if (wm.isTimeout()) {
                    timeoutList.add(wm);
                    waitingMessageList.remove(serial);
                }
            }
        }
        for (WaitingMessage waitingMessage : timeoutList) {
            // Each callback runs in its own try, so one failing callback does not stop the rest.
            try {
                waitingMessage.callback.onReturnMessage(IReturnMessage.ReturnCode.Timeout, null);
            } catch (Exception e) {
                log.error("Handle Timeout Message Error", e);
            }
        }
    }

    /**
     * Fire-and-forget send; null is ignored and a TalritiaClientPushMessage is unpacked so each
     * inner message is sent alone. No serial is set here, so a message keeps the serial it already
     * has, which is how replies built in messageReceived carry the request's serial.
     */
    public void pushMessage(TalritiaMessage msg) {
        if (msg == null) {
            return;
        }

        if (msg instanceof TalritiaClientPushMessage) {
            TalritiaClientPushMessage jcp = (TalritiaClientPushMessage) msg;
            List<TalritiaMessage> jcms = jcp.getPushMessages();
            for (TalritiaMessage jcm : jcms) {
                pushMessages(jcm);
            }
        } else {
            pushMessages(msg);
        }
    }

    /**
     * Low 16 bits hold the counter and high 16 bits the source id: with module 3 and instance 5
     * the source id is 0x0305, and counter 7 gives 0x03050007. When an instance id is present, the
     * module id must be a Short too; without one, the source id is a random int whose low 16 bits
     * land in the high half.
     */
    private int makeMessageSerial() {
        int serial = serialGen.getAndIncrement() & 0xFFFF;
        Object moduleId = context.getAttribute(AbstractTalritiaHandler.ATTR_MODULEID);
        Object instId = context.getAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID);
        int srcId = (new Random()).nextInt();
        if (instId != null)
            srcId = ((((Short) moduleId).shortValue() & 0xff) << 8) | (((Short) instId).shortValue() & 0xff);
        serial |= (srcId << 16);
        return serial;
    }

    /**
     * Sends msg with a fresh serial and calls callback once, with Success and the reply or Timeout
     * and null. Push containers are refused because their inner messages would go out without this
     * serial.
     */
    public void pushMessage(TalritiaMessage msg, IReturnMessage callback) {
        if (msg == null)
            return;
        if (msg instanceof TalritiaClientPushMessage) {
            throw new RuntimeException("pushMessage with callback doesn't support TalritiaClientPushMessage");
        }
        msg.setSerial(makeMessageSerial());

        // The callback is registered before the write, so a fast reply still finds it.
        synchronized (waitingMessageList) {
            waitingMessageList.put(msg.getSerial(), new WaitingMessage(callback));
        }

        // With no open session nothing is written, and the sweep later gives the callback Timeout.
        pushMessages(msg);
    }

    /**
     * The send time changes only when a write happens, so with no session the heartbeat clock does
     * not move.
     */
    private void pushMessages(TalritiaMessage msg) {
        IoSession session = getIoSession(msg.getMsgCode());
        if (session != null) {
            session.write(setupSrcDstId(msg));
            lastPushMessageTime = System.currentTimeMillis();
        }
    }

    /**
     * Fills the source id from the module and instance ids only when the message has none (0);
     * module 3 and instance 5 give 0x0305, i.e. 773.
     */
    private TalritiaMessage setupSrcDstId(TalritiaMessage msg) {
        Object moduleId = context.getAttribute(AbstractTalritiaHandler.ATTR_MODULEID);
        Object instId = context.getAttribute(AbstractTalritiaHandler.ATTR_INSTANCEID);
        if (instId != null && msg.getSrcId() == 0) {
            msg.setSrcId(((((Short) moduleId).shortValue() & 0xff) << 8) | (((Short) instId)
                    .shortValue() & 0xff));
        }
        return msg;
    }

    /**
     * Returns the first session, or null when none is open; the lock keeps size and get consistent
     * with concurrent add and remove.
     */
    private IoSession getIoSession(int msgCode) {
        synchronized (sessions) {
            if (this.sessions.size() > 0) {
                return sessions.get(0);
            }
        }
        return null;
    }

    /**
     * Each incoming message is offered, in order, to a blocking waiter with the same serial, a
     * callback with the same serial, and the service method mapped to its message code, so a reply
     * must echo the serial its request was sent with.
     */
    public void messageReceived(IoSession session, Object message)
            throws Exception {
        if (message instanceof TalritiaMessage) {
            final TalritiaMessage msg = (TalritiaMessage) message;

            // The task stays in the map; pushMessageAndWait removes it once its get returns.
            Task task = taskMap.get(msg.getSerial());
            if (task != null) {
                task.set(msg);
            }

            // The callback runs while the lock is held, so the sweep and new registrations wait
            // until it returns.
            synchronized (waitingMessageList) {
                WaitingMessage waiting = waitingMessageList.remove(msg
                        .getSerial());
                if (waiting != null) {
                    waiting.callback.onReturnMessage(IReturnMessage.ReturnCode.Success, msg);
                }
            }
            {
                Object service = context.getTalritiaServiceFactory().getTalritiaServiceObject(
                        msg.getMsgCode());
                Method method = context.getTalritiaServiceFactory().getTalritiaServiceMethod(
                        msg.getMsgCode());

                // When no service or method is mapped, the message is not dispatched and the
                // listener below is not consulted.
                if (service != null && method != null) {
                    try {
                        // Client messages are handed to the shared handler service; other messages
                        // run here. A handler method takes (handler, message) or (handler,
                        // message, session), and other parameter counts are not invoked.
                        if (msg instanceof TalritiaClientMessage) {
                            TalritiaMessageHandlerService jmhs = TalritiaMessageHandlerService.getInstance();
                            jmhs.addTalritiaClient(msg, service, method, this);
                        } else {
                            Object obj = null;
                            if (method.getParameterCount() == 2) {
                                obj = method.invoke(service, this, msg);
                            } else if (method.getParameterCount() == 3) {
                                obj = method.invoke(service, this, msg, session);
                            }
                            // A returned message becomes the reply, addressed to the sender's
                            // source id and carrying the request's serial so the sender can match
                            // it.
                            if (obj != null && obj instanceof TalritiaMessage) {
                                TalritiaMessage jm = (TalritiaMessage) obj;
                                jm.setDstId(msg.getSrcId());
                                jm.setSerial(msg.getSerial());
                                pushMessage(jm);
                            }
                        }
                    } catch (InvocationTargetException e) {
                        // Only exceptions thrown inside the handler method arrive here, and the
                        // cause picks the reply: none for login errors, NotifyNeedRelogin for
                        // NeedReloginException, ClientProtocolError with its types and text for
                        // ProtocolException, and none for other causes.
                        log.error(e.toString(), e);
                        if (e.getTargetException() instanceof LoginModuleException) {
                            // login module errors are only logged
                        } else if (e.getTargetException() instanceof NeedReloginException) {
                            NotifyNeedRelogin notify = new NotifyNeedRelogin();
                            notify.setDstId(msg.getSrcId());
                            notify.setSerial(msg.getSerial());
                            // User info is copied only when the request is a client message.
                            if (msg instanceof TalritiaClientMessage) {
                                TalritiaClientMessage jcm = (TalritiaClientMessage) msg;
                                notify.setUserInfo(jcm.getUserInfo());
                                log.info("NEEDRELOGIN JOYGAMEID[" + jcm.getTalritiaId() + "]");
                            }
                            pushMessage(notify);
                        } else if (e.getTargetException() instanceof ProtocolException) {
                            ProtocolException ex = (ProtocolException) e.getTargetException();
                            ClientProtocolError error = new ClientProtocolError(ex.getMainType(), ex.getSubType(), ex.getMessage());
                            error.setDstId(msg.getSrcId());
                            error.setSerial(msg.getSerial());
                            if (msg instanceof TalritiaClientMessage) {
                                TalritiaClientMessage jcm = (TalritiaClientMessage) msg;
                                error.setUserInfo(jcm.getUserInfo());
                            }
                            pushMessage(error);
                        }
                    }

                    // The listener is removed as it is fetched, so it hears at most one message
                    // for that code; it runs even when the handler method threw.
                    TalritiaMessageListener l = TalritiaMessageListenerService.getService().getAndRemove(msg.getMsgCode());
                    if (l != null) {
                        try {
                            l.messageReceived(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only a connection whose remote address equals the context's SSB address; it records
     * the session, sets the flag and starts a heartbeat thread, and any other address throws.
     */
    public void sessionCreated(IoSession session) throws Exception {
        SocketAddress remoteAddress = session.getRemoteAddress();

        if (remoteAddress.equals(this.context.getSSBAddress())) {
            sessions.add(session);
            setConnected(true);
            // Each accepted session starts a new thread running run, which ends once the flag goes
            // false.
            new Thread(this, "HeartBeat-Thread").start();
        } else {
            throw new Exception("not a ssb address");
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Clearing the flag ends the heartbeat loop at its next check, after at most one 30-second
        // sleep.
        setConnected(false);
        sessions.remove(session);
        log.info("connection " + session.toString() + " closed , reconnect");
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        log.error(cause.toString(), cause);
    }

    /**
     * A future completed only by set from messageReceived; its Callable is never run here, so get
     * waits until a reply arrives or the timeout passes.
     */
    private class Task extends FutureTask<TalritiaMessage> {
        private int serial;

        /**
         * Overridden to make the protected FutureTask.set callable from the enclosing class.
         */
        @Override
        protected void set(TalritiaMessage v) {
            super.set(v);
        }

        public Task(final int serial) {
            super(new Callable<TalritiaMessage>() {
                @Override
                public TalritiaMessage call() throws Exception {
                    return null;
                }
            });
            this.serial = serial;
        }

        public int getSerial() {
            return serial;
        }
    }

    /**
     * Heartbeat loop that sends HeartBeat once nothing has been written for 90 seconds, but only
     * after a first write; exceptions, interrupts included, are swallowed, so only a false flag
     * ends it.
     */
    @Override
    public void run() {
        while (isConnected()) {
            try {
                // Last write at 0 and now at 95000 give 95000 >= 90000, so a heartbeat goes out,
                // and that write resets the clock.
                int delay = (int) (System.currentTimeMillis() - lastPushMessageTime);
                if (delay >= PUSH_MESSAGE_DELAY && lastPushMessageTime != -1) {
                    this.pushMessage(new HeartBeat());
                }
                Thread.sleep(THREAD_SLEEP);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Blocks for up to minutes minutes waiting for a reply that echoes the serial; 0 times out at
     * once unless the reply is already in. It returns null on an execution failure, and the result
     * is cast unchecked, so a reply of another type fails where the caller uses it.
     */
    @Override
    public <T extends AbstractTalritiaMessage> T pushMessageAndWait(TalritiaMessage msg, int minutes)
            throws TimeoutException {
        int serial = makeMessageSerial();

        msg.setSerial(serial);

        Task task = new Task(serial);

        // Registered before the send, so a reply that arrives before get is called still completes
        // this task.
        taskMap.put(serial, task);


        pushMessage(msg);

        try {
            // The wait is minutes × 60 seconds; a TimeoutException reaches the caller after the
            // finally block removes the task.
            return (T) task.get(60 * minutes, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // kept set, so the caller can tell an interrupted wait from a failed one
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            taskMap.remove(serial);
        }

        return null;
    }

}
