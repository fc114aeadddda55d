/*
 * Stand-in for the IU server (iU and iUEtp) and the push server (AndroidPush): one small Ice program
 * on 127.0.0.1:10001 that keeps its records in memory, not the real server.
 */
package net.calrivo.iuclient.stub;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 桩服务器: 一个 Ice 对象适配器, 身份 iU, iUEtp, AndroidPush.
 * <pre>
 * 命令行: StubServer 记录文件        (格式见 Records.load 与 stubs/records.txt)
 * 测试:   StubServer s = StubServer.start(new StringReader("account|u1|13900000001|pw|..."));
 *         s.records().giveUb("u1", 1000); ... s.stop();
 * </pre>
 */
public class StubServer {

	/** 适配器的端点, 应用的代理串用同一个地址 */
	public static final String ENDPOINT = "tcp -h 127.0.0.1 -p 10001";
	/** 登录时给出的推送服务器地址 */
	public static final String PUSH_ADDR = "AndroidPush:" + ENDPOINT;

	private final Records records;
	private final Ice.Communicator communicator;

	private StubServer(Records records) {
		this.records = records;
		communicator = Ice.Util.initialize();
		try {
			Ice.ObjectAdapter adapter = communicator.createObjectAdapterWithEndpoints("IuStub", ENDPOINT);
			adapter.add(new IuServant(records, PUSH_ADDR), Ice.Util.stringToIdentity("iU"));
			adapter.add(new EtpServant(records), Ice.Util.stringToIdentity("iUEtp"));
			adapter.add(new PushServant(records), Ice.Util.stringToIdentity("AndroidPush"));
			adapter.activate();
		} catch (RuntimeException e) {
			communicator.destroy();
			throw e;
		}
	}

	/** 读入起始记录, 在 127.0.0.1:10001 上开始服务 */
	public static StubServer start(Reader recordsText) throws IOException {
		Records records = new Records();
		records.load(recordsText);
		return new StubServer(records);
	}

	/** 内存中的记录 (测试用它给 U币, 会员, 提醒, 或再 load 一些记录) */
	public Records records() {
		return records;
	}

	/** 停止服务, 释放端口 */
	public void stop() {
		communicator.destroy();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("用法: StubServer 记录文件");
			System.exit(2);
		}
		StubServer server = start(Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8));
		System.out.println("桩服务器已启动: iU, iUEtp, AndroidPush @ " + ENDPOINT + ", " + server.records.accounts.size() + " 个账号");
		server.communicator.waitForShutdown();
	}
}
