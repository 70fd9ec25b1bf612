/*
 * Verifies a card code for one scope. It rejects blank codes and codes already tied to the other
 * scope, and returns a usable cached session for the same code. Otherwise it logs in through the
 * cloud client, checks that the code appears in the scope's shared list, and caches the session.
 * Nothing is saved if the login or the list check throws.
 */
package com.norletro.ai.auth

class CardAuthorizationService internal constructor(
    private val cloudClient: CloudAuthClient = CloudAuthClient(),
    private val listClient: WeiyunCardListClient = WeiyunCardListClient(),
) {
    suspend fun verify(
        scope: CardScope,
        cardNo: String,
        machineCode: String,
    ): CloudCardSession {
        val normalizedCardNo = cardNo.trim()
        require(normalizedCardNo.isNotBlank()) {
            "请输入卡密"
        }
        require(!CloudAuthStore.belongsToOtherScope(scope, normalizedCardNo)) {
            if (scope == CardScope.TEXT) {
                "该卡密已用于绘图模型授权"
            } else {
                "该卡密已用于文字模型授权"
            }
        }
        val cachedCard = CloudAuthStore.loadCard(scope)
        // A cache hit skips both network calls; a different code or an unusable cache falls
        // through.
        if (cachedCard != null && cachedCard.cardNo == normalizedCardNo && CloudAuthStore.isCardUsable(scope)) {
            return cachedCard
        }
        val session = cloudClient.cardLogin(normalizedCardNo, machineCode)
        // Each scope has its own shared card list that the card must appear in
        val listUrl =
            if (scope == CardScope.TEXT) {
                "https://share.weiyun.com/textCardList"
            } else {
                "https://share.weiyun.com/drawCardList"
            }
        val cardExists = listClient.containsCard(listUrl, normalizedCardNo)
        require(cardExists) {
            if (scope == CardScope.TEXT) {
                "该卡密不属于文字模型卡密"
            } else {
                "该卡密不属于绘图模型卡密"
            }
        }
        CloudAuthStore.saveCard(scope, session)
        return session
    }
}
