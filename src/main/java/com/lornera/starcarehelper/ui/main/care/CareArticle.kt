package com.lornera.starcarehelper.ui.main.care

import java.util.Calendar

data class CareArticle(
    val title: String,
    val desc: String,
    val content: String
) {
    companion object {
        private val ARTICLES = listOf(
            CareArticle(
                title = "服药时间为什么要固定",
                desc = "固定时间有助于减少漏服与重复服用。",
                content = buildString {
                    appendLine("建议将早、中、晚药分放在药盒不同格中；")
                    appendLine("改时间前先咨询医生；")
                    append("若外出，提前备好当日药袋并写在交接备注里。")
                }
            ),
            CareArticle(
                title = "交接班要写清的三件事",
                desc = "异常情况、未完成事项、下次注意点。",
                content = buildString {
                    appendLine("1. 今日已完成的照护与仍有待办；")
                    appendLine("2. 长者情绪与食欲变化；")
                    append("3. 夜间或明日需家属/医生跟进的事项。")
                }
            ),
            CareArticle(
                title = "测血压前请静坐五分钟",
                desc = "运动、饮茶后立即测量会偏高。",
                content = "袖带与心脏同高；连续测两次取平均；记录到体征页，便于医生查看趋势。"
            )
        )

        /**
         * DAY_OF_YEAR runs from 1 to 366, so with three articles day 1 picks index 1 and day 3
         * picks index 0. The pick changes at local midnight and cycles every three days.
         */
        fun today(): CareArticle {
            val day = Calendar.getInstance()
                .get(Calendar.DAY_OF_YEAR)
            return ARTICLES[day % ARTICLES.size]
        }
    }
}
