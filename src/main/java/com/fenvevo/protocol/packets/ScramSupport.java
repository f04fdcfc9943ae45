/*
 * Runs the client side of a SCRAM login, keeping the ScramClient, its session and two processors
 * as state shared between calls. A caller alternates receiveFrom and sendTo with an authentication
 * code. With code 10 it reads the server's mechanism name and sets up the client, then sends
 * client-first. With code 11 it reads server-first, then sends client-final built from the
 * password. With code 12 it reads server-final and checks its signature. Each step reads a field
 * the step before set, so calls must keep that order, and setPassword must come before the
 * client-final send.
 */
package com.fenvevo.protocol.packets;

import com.ongres.scram.client.ScramClient;
import com.ongres.scram.client.ScramSession;
import com.ongres.scram.common.exception.ScramException;
import com.ongres.scram.common.exception.ScramInvalidServerSignatureException;
import com.ongres.scram.common.exception.ScramParseException;
import com.ongres.scram.common.exception.ScramServerErrorException;
import com.ongres.scram.common.stringprep.StringPreparations;
import com.fenvevo.util.OSQLException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SCRAM 认证支持类
 */
public class ScramSupport {
    // 常量定义
    public static final int AUTH_REQ_SASL = 10;
    /**
     * The three codes 10, 11 and 12 select the step in sendTo and receiveFrom, and isScramPolicy
     * accepts exactly these.
     */
    public static final int AUTH_REQ_SASL_CONT = 11;
    public static final int AUTH_REQ_SASL_FIN = 12;

    // SCRAM相关字段
    private ScramSession scramSession;
    private ScramClient scramClient;
    /**
     * Set when server-first is received and read when client-final is built, so it holds the
     * server nonce and salt between those calls.
     */
    private ScramSession.ServerFirstProcessor serverFirstProcessor;
    /**
     * Set while sending client-final and read later to check the server-final signature.
     */
    private ScramSession.ClientFinalProcessor clientFinalProcessor;

    // 字符集
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    // 属性设置
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 认证处理方法
     */
    public void sendTo(BufferedOutputStream stream, int authenPolicy) throws IOException, SQLException {
        // Code 12 matches neither branch here, so sendTo writes nothing for it and only
        // receiveFrom acts.
        if (authenPolicy == AUTH_REQ_SASL) {
            sendScramClientFirstMessage(stream);
        } else if (authenPolicy == AUTH_REQ_SASL_CONT) {
            sendScramClientFinalMessage(stream);
        }
    }

    /**
     * 接收认证响应
     */
    public void receiveFrom(InputStream stream, int authenPolicy) throws IOException, SQLException {
        // 读取服务器响应
        int len = BasePacket.ReceiveIntegerR(stream, 4);
        // The whole payload is read before dispatch, so the stream stays aligned even for a code
        // the switch ignores.
        byte[] data = BasePacket.Receive(stream, len);

        // Codes other than 10, 11 and 12 fall through with the payload read and discarded.
        switch (authenPolicy) {
            case AUTH_REQ_SASL:
                // 处理SASL机制
                processServerMechanismsAndInit(data);
                break;
            case AUTH_REQ_SASL_CONT:
                // 处理服务器第一条消息
                processServerFirstMessage(data);
                break;
            case AUTH_REQ_SASL_FIN:
                // 验证服务器签名
                verifyServerSignature(data);
                break;
        }
    }

    /**
     * 判断是否为SCRAM认证策略
     */
    public static boolean isScramPolicy(int authenPolicy) {
        return authenPolicy == AUTH_REQ_SASL ||
                authenPolicy == AUTH_REQ_SASL_CONT ||
                authenPolicy == AUTH_REQ_SASL_FIN;
    }

    /**
     * Step 1: 处理服务器支持的SCRAM机制，并初始化ScramClient
     */
    public void processServerMechanismsAndInit(byte[] data) throws SQLException {
        // Decoded with the platform default charset, unlike the outgoing messages, which are
        // encoded as UTF-8.
        String dataStr = new String(data);
        List<String> mechanisms = new ArrayList<>();
        // The whole payload is taken as one mechanism name; trim strips surrounding characters up
        // to space, including a trailing NUL.
        mechanisms.add(dataStr.trim());

        try {
            // No channel binding and no string preparation, so the password goes into the proof
            // without normalisation.
            this.scramClient = ScramClient.channelBinding(ScramClient.ChannelBinding.NO)
                    .stringPreparation(StringPreparations.NO_PREPARATION)
                    .selectMechanismBasedOnServerAdvertised(mechanisms.toArray(new String[0]))
                    .setup();
        } catch (IllegalArgumentException e) {
            // Mechanism selection throws IllegalArgumentException when the advertised name is one
            // the client does not support.
            throw new OSQLException("Invalid or unsupported by client SCRAM mechanisms",
                    "08004", 106, e);
        }

        // The literal "*" is passed as the user name for the session.
        this.scramSession = scramClient.scramSession("*");
    }

    /**
     * Step 3: 处理服务器的第一条消息
     */
    public void processServerFirstMessage(byte[] data) throws IOException, SQLException {
        final String serverFirstMessage = new String(data);
        try {
            this.serverFirstProcessor = this.scramSession.receiveServerFirstMessage(serverFirstMessage);
        } catch (ScramException e) {
            throw new OSQLException("Invalid server-first-message",
                    "08004", 106, e.getMessage(), e);
        }
    }

    /**
     * Step 5: 验证服务器签名
     */
    public void verifyServerSignature(byte[] data) throws IOException, SQLException {
        final String serverFinalMessage = new String(data);
        try {
            this.clientFinalProcessor.receiveServerFinalMessage(serverFinalMessage);
        } catch (ScramParseException e) {
            throw new OSQLException("Invalid server-final-message",
                    "08004", 106, e.getMessage(), e);
        } catch (ScramServerErrorException e) {
            throw new OSQLException("SCRAM authentication failed, server returned error",
                    "08004", 106, e.getMessage(), e);
        } catch (ScramInvalidServerSignatureException e) {
            throw new OSQLException("Invalid server SCRAM signature",
                    "08004", 106, e);
        }
    }

    /**
     * 写入认证消息体
     */
    private interface BodySender {
        void sendBody(BufferedOutputStream stream) throws IOException;
    }

    private void sendAuthenticationMessage(BufferedOutputStream stream, int bodyLength,
                                           BodySender bodySender) throws IOException {
        // Type byte 112 comes first; the length that follows counts its own 4 bytes plus the body
        // but not this byte.
        BasePacket.SendChar(stream, 112);
        BasePacket.SendInteger(stream, 4 + bodyLength, 4);
        bodySender.sendBody(stream);
        // Flushing pushes the message out before the caller blocks waiting for the server's reply.
        stream.flush();
    }


    /**
     * Step 2: 发送 "client-first" 消息
     */
    public void sendScramClientFirstMessage(BufferedOutputStream stream) throws IOException {
        String clientFirstMessage = this.scramSession.clientFirstMessage();
        String scramMechanismName = this.scramClient.getScramMechanism().getName();

        byte[] scramMechanismNameBytes = scramMechanismName.getBytes(UTF_8);
        byte[] clientFirstMessageBytes = clientFirstMessage.getBytes(UTF_8);

        // Example: a 13-byte mechanism name and a 40-byte client-first give a body of 13+1+4+40 =
        // 58 and a length field of 62.
        sendAuthenticationMessage(stream,
                scramMechanismNameBytes.length + 1 + 4 + clientFirstMessageBytes.length,
                new BodySender() {
                    @Override
                    public void sendBody(BufferedOutputStream stream) throws IOException {
                        BasePacket.Send(stream, scramMechanismNameBytes);
                        // One zero byte ends the mechanism name on the wire.
                        BasePacket.SendInteger(stream, 0, 1);
                        // A 4-byte length comes before client-first so the server knows where the
                        // message ends.
                        BasePacket.SendInteger(stream, clientFirstMessageBytes.length, 4);
                        BasePacket.Send(stream, clientFirstMessageBytes);
                    }
                });
    }

    /**
     * Step 4: 发送 "client-final" 消息
     */
    public void sendScramClientFinalMessage(BufferedOutputStream stream) throws IOException {
        // Builds the client proof from the stored password and the server-first data held in
        // serverFirstProcessor.
        this.clientFinalProcessor = this.serverFirstProcessor.clientFinalProcessor(this.password);
        String clientFinalMessage = this.clientFinalProcessor.clientFinalMessage();
        byte[] clientFinalMessageBytes = clientFinalMessage.getBytes(UTF_8);

        // Client-final goes out with no name or inner length, so its length field is 4 plus its
        // byte count.
        sendAuthenticationMessage(stream, clientFinalMessageBytes.length, new BodySender() {
            @Override
            public void sendBody(BufferedOutputStream stream) throws IOException {
                BasePacket.Send(stream, clientFinalMessageBytes);
            }
        });
    }
}
