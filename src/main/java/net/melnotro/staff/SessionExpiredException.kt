package net.melnotro.staff

/** 직원 API가 401로 답했을 때: 세션이 없거나 만료되었습니다. */
class SessionExpiredException(message: String = "세션이 만료되었습니다. 다시 로그인해 주세요.") :
    Exception(message)
