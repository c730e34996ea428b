package com.brirevel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 카테고리 아이콘.
 * 식품(🥗)은 에셋 이미지, 나머지 카테고리(약/화장품/생활용품)는 이모지로 표시.
 *
 * @param size 아이콘 크기
 * @param emojiFontSize 이모지 글자 크기 (지정하지 않으면 size의 82%)
 */
@Composable
fun CategoryIcon(
    category: Category,
    size: Dp,
    modifier: Modifier = Modifier,
    emojiFontSize: TextUnit = (size.value * 0.82f).sp
) {
    // Only FOOD has a drawable, and size applies only to it. Other categories draw their emoji as
    // text at emojiFontSize. For example, size 40.dp gives a default of 32.8 sp.
    when (category) {
        Category.FOOD -> Image(
            painter = painterResource(R.drawable.ic_category_food),
            contentDescription = category.label,
            modifier = modifier.size(size),
            contentScale = ContentScale.Fit
        )
        else -> Text(
            text = category.emoji,
            modifier = modifier,
            fontSize = emojiFontSize
        )
    }
}
