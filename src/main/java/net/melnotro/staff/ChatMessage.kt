package net.melnotro.staff

/** 채팅 메시지 한 건. senderType 은 "admin" 또는 기사 쪽 값입니다. */
data class ChatMessage(
    val senderType: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
    val attachmentKind: String?,
    val attachmentPath: String?,
)
