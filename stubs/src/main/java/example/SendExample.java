/*
 * Example: sends a ServerRequest and two MessageFrames through RequestSender to the server the
 * settings file names (e.g. the stand-in, standin.StandInServer) and prints the replies.
 * Usage: SendExample <settings file>
 */
package example;

import java.nio.file.Path;

import unnamed.ClientConfig;
import unnamed.RequestSender;
import unnamed.Session;
import unnamed.WorkLock;

public final class SendExample {
    public static void main(String[] args) throws Exception {
        RequestSender sender = new RequestSender(new WorkLock());
        sender.start(ClientConfig.load(Path.of(args[0])));
        sender.sendMessage("hello from SendExample");
        Session sum = new Session(), unknown = new Session();
        sender.sendFrame(sum, (byte) 1, 20, 22);
        sender.sendFrame(unknown, (byte) 9, 1, 2);
        System.out.println("reply to opCode 1: " + sum.poll(15_000));
        System.out.println("reply to opCode 9: " + unknown.poll(15_000));
        sender.stop();
    }
}
