// Stand-in for the Mi push SDK (not served by any registry here): a pushed message.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
	private final String content;
	private final String topic;
	private final String alias;

	public MiPushMessage(String content, String topic, String alias) {
		this.content = content;
		this.topic = topic;
		this.alias = alias;
	}

	public String getContent() {
		return content;
	}

	public String getTopic() {
		return topic;
	}

	public String getAlias() {
		return alias;
	}
}
