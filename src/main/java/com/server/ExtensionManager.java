/*
 * Routes each incoming P8583Msg to a handler method chosen by its trade code. When Spring finishes
 * building this bean, afterPropertiesSet scans every bean marked @Extension and registers each
 * public @Command method under the key "extension:command". Only after that scan does it publish
 * the bean through getInstance. execCommand turns the first six characters of the trade code into
 * that key and rejects unknown codes. Unless the method carries @UnLogin, it also rejects channels
 * whose user id is 0; otherwise it invokes the method under the channel's lock and writes back any
 * P8583Msg it returns.
 */
package com.server;

import com.hyy.lgzx.p8583.model.P8583Msg;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.util.MsgChecker;
import com.server.util.Profile;
import com.server.util.ServerLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 用spring来启动的注册
 * 
 */
@Component
public class ExtensionManager implements ApplicationContextAware,
		InitializingBean {
	/**
	 * Filled once during startup and only read afterwards; duplicate keys abort startup, so each
	 * key maps to exactly one handler method.
	 */
	private Map<String, CommandObject> commands = new HashMap<String, CommandObject>();
	/**
	 * Stays null until afterPropertiesSet has finished the scan, so callers of getInstance before
	 * then get null.
	 */
	private static ExtensionManager instance = null;

	private ApplicationContext applicationContext;

	private ExtensionManager() {

	}

	/**
	 * 自从依赖spring的注册
	 * 
	 */
	private void initWithSpring() {
		Map<String, Object> handlerMap = applicationContext.getBeansWithAnnotation(Extension.class);
		for (Object handler : handlerMap.values()) {
			Class<?> clazz = handler.getClass();
			String extName = clazz.getAnnotation(Extension.class).value();
			// getMethods returns public methods only, including inherited ones, so a non-public
			// @Command method is never registered.
			for (Method method : clazz.getMethods()) {
				Command methodAnno = method.getAnnotation(Command.class);
				if (methodAnno != null) {
					String cmdName = methodAnno.value();
					String key = genKey(extName, cmdName);
					// Two methods with the same extension and command values, even on different
					// beans, throw here and so fail bean initialisation.
					if (commands.containsKey(key)) {
						throw new RuntimeException("same trade code:" + key);
					}
					commands.put(key, new CommandObject(handler, method));
				}
			}
		}
	}



	private String genKey(String extName, String cmdName) {
		return String.format("%s:%s", extName, cmdName);
	}

	public static ExtensionManager getInstance() {
		return instance;
	}

	/**
	 * 命令
	 * 
	 * @param channel
	 *            链接
	 * @param msg
	 *            命令参数
	 */
	public void execCommand(Channel channel, P8583Msg msg) {
		String extName = null;
		String cmdName = null;
		try {
			String code = msg.getTradeCode();
			ServerLogger.info("rec command:", code, "by userId:",
					channel.getUserId());
			// For a trade code of 101002 this gives extension 101 and command 002, looked up as
			// key 101:002; characters past the sixth are ignored, and a code shorter than six
			// characters throws and lands in the catch below.
			extName = code.substring(0, 3);
			cmdName = code.substring(3, 6);
			CommandObject cmd = commands.get(genKey(extName, cmdName));
			if (cmd == null) {
				ServerLogger.warn("no such command", extName, cmdName,
						channel.getUserId());
				MsgChecker.checkNoTradeCode(channel.getUserId(), code);
				return;
			}

			// Only the method's own @UnLogin is checked; without it, a channel whose user id is
			// still 0 is dropped with just a warning and no reply.
			Annotation unLogin = cmd.method.getAnnotation(UnLogin.class);
			if (unLogin == null && channel.getUserId() == 0) {
				ServerLogger.warn("no login." + extName + cmdName);
				return;
			}

			Object result = null;
			// Locking on the channel runs commands from the same connection one at a time, while
			// different connections proceed in parallel.
			synchronized (channel) {
				if (!Profile.isOpen()) {
					// Arguments are passed as message then channel, so every @Command method must
					// accept exactly those two in that order, or reflection throws and the error
					// is logged.
					result = cmd.invoke(new Object[] {msg, channel });
				} else {
					long begin = System.currentTimeMillis();
					result = cmd.invoke(new Object[] {msg, channel });
					Profile.profile(extName, cmdName,
							System.currentTimeMillis() - begin);
				}
			}
			// Only a P8583Msg result is sent back, and only while the channel is still connected;
			// null or any other return value means no reply.
			if (result != null && result instanceof P8583Msg) {
				if (channel.isConnected()) {
					channel.write(result);
				}
			}
		} catch (Exception e) {
			// Failures in lookup or invocation are logged here and never passed to the caller; a
			// handler's own exception arrives wrapped in InvocationTargetException.
			ServerLogger.err(
					e,
					String.format("Ext:%s,Command:%s,PlayerId:%d error!",
							extName, cmdName, channel.getUserId()));
		}
	}

	public class CommandObject {
		private Object owner;
		private Method method;

		public CommandObject(Object owner, Method method) {
			this.owner = owner;
			this.method = method;
		}

		public Object invoke(Object[] params) throws IllegalArgumentException,
				IllegalAccessException, InvocationTargetException {
			return method.invoke(owner, params);
		}
	}

	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The scan must finish before instance is set, so no request sees a half-filled command
		// map.
		initWithSpring();
		instance = this;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		applicationContext = ctx;
	}
}
