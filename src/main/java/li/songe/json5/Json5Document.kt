/*
 * Holds the result of parsing JSON5 text: the source, an optional root, the tokens, the
 * diagnostics and the comments bound to nodes. createJson5Document builds it and calls
 * bindJson5Comments. That function turns each comment token into a Json5Comment. It uses node
 * lists ordered by start and by end from collectNodeOrders, binary searches for the nearest node
 * before and after the comment, and a stack of open containers so that no comment binds across an
 * array or object boundary. The document then offers validity checks that throw the first
 * diagnostic, conversion to JsonElement, text lookup by range, comment lookup by owner, and
 * offset-to-node lookup through childAt.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonElement

public class Json5Document internal constructor(
    public val source: String,
    public val root: Json5Value?,
    public val tokens: List<Json5Token>,
    public val diagnostics: List<Json5Diagnostic>,
    public val comments: List<Json5Comment>,
) {
    /**
     * A parse with diagnostics may still have produced a root, so both conditions are needed.
     */
    public val isValid: Boolean get() = diagnostics.isEmpty() && root != null

    /**
     * Returns this document so calls can be chained. It throws in the same cases as requireRoot.
     */
    public fun requireValid(): Json5Document = apply { requireRoot() }

    public fun toJsonElement(): JsonElement = requireRoot().toJsonElement()

    /**
     * Diagnostics take priority, so even with a root the first diagnostic is thrown. Without
     * diagnostics and without a root, an ExpectedValue diagnostic is made with a zero-width range
     * at the end of the source.
     */
    private fun requireRoot(): Json5Value {
        diagnostics.firstOrNull()?.let { throw Json5ParseException(it) }
        return root ?: throw Json5ParseException(
            Json5Diagnostic(
                code = Json5DiagnosticCode.ExpectedValue,
                range = source.length.let { Json5SourceRange(it, it) },
                message = "Expected a JSON5 value",
            ),
        )
    }

    public fun text(range: Json5SourceRange): String {
        // Ranges that end past the source are rejected with IllegalArgumentException before
        // substring runs.
        require(range.end <= source.length) { "range ends outside of the document" }
        return source.substring(range.start, range.end)
    }

    public fun text(node: Json5AstNode): String = text(node.range)

    /**
     * Matches by owner node id, and a null placement keeps all placements. Results stay in the
     * order of the comments list, which follows the comment tokens.
     */
    public fun commentsOf(
        node: Json5AstNode,
        placement: Json5CommentPlacement? = null,
    ): List<Json5Comment> = comments.filter {
        it.ownerNodeId == node.nodeId && (placement == null || it.placement == placement)
    }

    /**
     * Offsets outside the source, including source.length, give null. Otherwise the search
     * descends from the root to the deepest node whose range holds the offset. A property is
     * returned itself when the offset is not inside its value.
     */
    public fun findNodeAt(offset: Int): Json5AstNode? {
        if (offset !in source.indices) return null
        var current: Json5AstNode = root?.takeIf { offset in it.range } ?: return null
        while (true) {
            val next = when (current) {
                is Json5Object -> childAt(current.properties, offset)
                is Json5Array -> childAt(current.elements, offset)
                is Json5Property -> current.value.takeIf { offset in it.range }
                else -> null
            }
            // Stops at the first node that has no child holding the offset.
            if (next == null) return current
            current = next
        }
    }
}

internal fun createJson5Document(
    source: String,
    root: Json5Value?,
    tokens: List<Json5Token>,
    diagnostics: List<Json5Diagnostic>,
): Json5Document {
    val comments = bindJson5Comments(source, root, tokens)
    return Json5Document(
        source = source,
        root = root,
        tokens = tokens,
        diagnostics = diagnostics,
        comments = comments,
    )
}

/**
 * A binary search that expects children in source order with increasing ends. It finds the first
 * child whose end is past the offset, then checks that this child really holds the offset.
 * Example: children spanning 1 to 3 and 5 to 8 with offset 4 pick the second child, which does not
 * hold 4, so the result is null, as for a gap at a comma.
 */
internal fun childAt(children: List<Json5AstNode>, offset: Int): Json5AstNode? {
    var low = 0
    var high = children.size
    while (low < high) {
        // Shifting the sum right without sign keeps the midpoint correct even if low + high
        // overflows Int.
        val middle = (low + high) ushr 1
        if (children[middle].range.end <= offset) low = middle + 1 else high = middle
    }
    return children.getOrNull(low)?.takeIf { offset in it.range }
}

/**
 * Walks the tree iteratively and records each node on entry in byStart and on exit in byEnd. In
 * source order, byStart lists a parent before its children and byEnd lists a child before its
 * parent. The binary searches below rely on this ordering.
 */
private fun collectNodeOrders(root: Json5Value?): Json5NodeOrders {
    if (root == null) return Json5NodeOrders(emptyList(), emptyList())

    val byStart = ArrayList<Json5AstNode>()
    val byEnd = ArrayList<Json5AstNode>()
    val stack = mutableListOf<Pair<Json5AstNode, Boolean>>(root to false)
    while (stack.isNotEmpty()) {
        val (node, exiting) = stack.pop()
        if (exiting) {
            byEnd += node
        } else {
            byStart += node
            // The exit marker is pushed before the children, so it is popped only after all of
            // them are done.
            stack += node to true
            when (node) {
                is Json5Object -> {
                    for (index in node.properties.indices.reversed()) {
                        stack += node.properties[index] to false
                    }
                }

                is Json5Array -> {
                    for (index in node.elements.indices.reversed()) {
                        stack += node.elements[index] to false
                    }
                }

                is Json5Property -> stack += node.value to false
                else -> Unit
            }
        }
    }

    return Json5NodeOrders(byStart, byEnd)
}

private fun bindJson5Comments(
    source: String,
    root: Json5Value?,
    tokens: List<Json5Token>,
): List<Json5Comment> {
    val rawComments = tokens.mapIndexedNotNull { index, token ->
        if (!token.kind.isComment()) return@mapIndexedNotNull null
        val kind = if (token.kind == Json5TokenKind.LineComment) {
            Json5CommentKind.Line
        } else {
            Json5CommentKind.Block
        }
        val contentStart = token.range.start + "/*".length
        val hasBlockEnd = kind == Json5CommentKind.Block && token.range.length >= 4 &&
            source[token.range.end - 2] == '*' && source[token.range.end - 1] == '/'
        val contentEnd = if (hasBlockEnd) token.range.end - 2 else token.range.end
        RawJson5Comment(
            range = token.range,
            kind = kind,
            content = source.substring(contentStart, contentEnd),
            slot = commentSlot(tokens, index),
        )
    }
    // Skips the tree walk when there is nothing to bind.
    if (rawComments.isEmpty()) return emptyList()

    val (nodesByStart, nodesByEnd) = collectNodeOrders(root)
    // Only objects and arrays act as scopes, kept in start order.
    val containers = nodesByStart.filter { it is Json5Object || it is Json5Array }
    // Structural parents contain their source-order descendants.
    // Maintaining an interval stack preserves that containment across sibling
    // scopes while scanning containers and comments forward once.
    val containerStack = ArrayList<Json5AstNode>()
    // Advances only forward, since comments arrive in increasing start order.
    var nextContainer = 0

    // For each comment, every container starting at or before it is pushed. Containers that ended
    // before the new one started are popped first, because they are closed siblings.
    return rawComments.map { comment ->
        while (
            nextContainer < containers.size &&
            containers[nextContainer].range.start <= comment.range.start
        ) {
            val container = containers[nextContainer]
            nextContainer += 1
            while (
                containerStack.isNotEmpty() &&
                containerStack.last().range.end <= container.range.start
            ) {
                containerStack.pop()
            }
            containerStack += container
        }
        while (
            containerStack.isNotEmpty() &&
            containerStack.last().range.end < comment.range.end
        ) {
            containerStack.pop()
        }
        val enclosing = containerStack.lastOrNull()
        // The chosen node has the greatest end at or before the comment. When nodes share that
        // end, the outer one comes later in byEnd and wins.
        val preceding = findPrecedingNode(nodesByEnd, comment.range.start)
            ?.takeIf { enclosing == null || enclosing.contains(it) }
        // The chosen node is the first to start at or after the comment end. When nodes share a
        // start, the outer one comes first in byStart and wins.
        val following = findFollowingNode(nodesByStart, comment.range.end)
            ?.takeIf { enclosing == null || enclosing.contains(it) }
        // A same-line comment binds to its preceding node. The nearest structural
        // container prevents a comment from crossing an array/object boundary.
        when {
            // "1, // x" has no line break between 1 and the comment, so the comment trails 1.
            preceding != null &&
                !sourceContainsLineBreak(source, preceding.range.end, comment.range.start) ->
                Json5Comment(
                    range = comment.range,
                    kind = comment.kind,
                    content = comment.content,
                    placement = Json5CommentPlacement.Trailing,
                    ownerNodeId = preceding.nodeId,
                    slot = comment.slot,
                )

            // Otherwise the comment leads the next node in its container.
            following != null ->
                Json5Comment(
                    range = comment.range,
                    kind = comment.kind,
                    content = comment.content,
                    placement = Json5CommentPlacement.Leading,
                    ownerNodeId = following.nodeId,
                    slot = comment.slot,
                )

            else ->
                Json5Comment(
                    range = comment.range,
                    kind = comment.kind,
                    content = comment.content,
                    placement = Json5CommentPlacement.Dangling,
                    ownerNodeId = enclosing?.nodeId,
                    slot = comment.slot,
                )
        }
    }
}

private fun commentSlot(tokens: List<Json5Token>, commentIndex: Int): Json5CommentSlot {
    // Block comments are slotted by the nearest non-trivia tokens around them.
    if (tokens[commentIndex].kind != Json5TokenKind.BlockComment) {
        return Json5CommentSlot.Default
    }
    var previousIndex = commentIndex - 1
    while (previousIndex >= 0 && tokens[previousIndex].kind.isTrivia()) previousIndex -= 1
    var nextIndex = commentIndex + 1
    while (nextIndex < tokens.size && tokens[nextIndex].kind.isTrivia()) nextIndex += 1
    val previous = tokens.getOrNull(previousIndex)?.kind
    val next = tokens.getOrNull(nextIndex)?.kind
    return when {
        next == Json5TokenKind.Colon &&
            (previous == Json5TokenKind.Identifier || previous == Json5TokenKind.String) ->
            Json5CommentSlot.AfterPropertyName

        previous == Json5TokenKind.Colon ->
            Json5CommentSlot.BeforePropertyValue

        else ->
            Json5CommentSlot.Default
    }
}

private fun findPrecedingNode(nodes: List<Json5AstNode>, offset: Int): Json5AstNode? {
    var low = 0
    var high = nodes.size
    while (low < high) {
        val middle = (low + high) ushr 1
        if (nodes[middle].range.end <= offset) low = middle + 1 else high = middle
    }
    // low - 1 is -1 when no node ends before the offset, and getOrNull then gives null.
    return nodes.getOrNull(low - 1)
}

private fun findFollowingNode(nodes: List<Json5AstNode>, offset: Int): Json5AstNode? {

    var low = 0
    var high = nodes.size
    while (low < high) {
        val middle = (low + high) ushr 1
        // The strict comparison lets a node that starts exactly at the offset count as following.
        if (nodes[middle].range.start < offset) low = middle + 1 else high = middle
    }
    return nodes.getOrNull(low)
}

private fun Json5AstNode.contains(node: Json5AstNode): Boolean {
    // Both ends are inclusive, so a node contains itself and any node with the same range.
    return range.start <= node.range.start && range.end >= node.range.end
}

private fun sourceContainsLineBreak(source: String, start: Int, end: Int): Boolean {
    // indexOfAny gives -1 when nothing is found, which is outside the range. A break at or after
    // end does not count.
    return source.indexOfAny(newLineChars, startIndex = start) in start..<end
}
