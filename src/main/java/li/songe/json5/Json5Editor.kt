/*
 * Edits a parsed JSON5 document as text. Each public operation checks that the document is valid,
 * resolves a path or comment, and builds one or more text edits, each a start offset, a deleted
 * length and the text to insert. The edits are applied to the source and the new text is parsed
 * again. Edit offsets come from the document's tokens, comments and node ranges, so formatting,
 * comments and trailing commas outside the touched span stay in place. Every edit in one call is
 * measured against the same source, and all of them are handed to applyJson5Edits together.
 */
package li.songe.json5

import kotlinx.serialization.json.JsonElement

public fun Json5Document.set(
    path: Json5Path,
    value: JsonElement,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    // Only the value's own range is replaced, so comments around the value and any property name
    // are kept.
    val target = requireResolved(path).value
    val replacement = Json5.encodeToString(value, config.encoderConfig)
    return applyEdit(
        Json5TextEdit(
            start = target.range.start,
            deletedLength = target.range.length,
            inserted = replacement,
        )
    )
}

public fun Json5Document.remove(path: Json5Path): Json5EditResult {
    // Removal ranges cover the item together with its attached comments; the root has no parent
    // separator to adjust, so it is rejected.
    val ranges = when (val target = requireResolved(path)) {
        is Json5ResolvedRoot -> throw IllegalArgumentException("the document root cannot be removed")
        is Json5ResolvedProperty -> removalRange(target.property, target.parent.properties, target.childIndex)
        is Json5ResolvedElement -> removalRange(target.value, target.parent.elements, target.childIndex)
    }
    return applyEdits(ranges.map { Json5TextEdit(it.start, it.length, "") })
}

public fun Json5Document.renameProperty(
    path: Json5Path,
    newName: String,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    val target = requireResolved(path) as? Json5ResolvedProperty
        ?: throw IllegalArgumentException("path does not select an object property")
    // Only the key's range is rewritten; the colon, the value and the comments stay as they are.
    val key = stringifyKey(newName, config.encoderConfig)
    return applyEdit(
        Json5TextEdit(
            start = target.property.name.range.start,
            deletedLength = target.property.name.range.length,
            inserted = key,
        )
    )
}

public fun Json5Document.putProperty(
    objectPath: Json5Path,
    name: String,
    value: JsonElement,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    val target = requireResolved(objectPath).value as? Json5Object
        ?: throw IllegalArgumentException("path does not select an object")
    // A one-line object like "{a:1}" gets "b:2", while an object that spans lines gets "b: 2".
    val separator = if (isMultiline(target.range)) ": " else ":"
    val rendered = stringifyKey(name, config.encoderConfig) + separator +
        Json5.encodeToString(value, config.encoderConfig)
    return appendToContainer(target, target.properties.isEmpty(), rendered, config)
}

public fun Json5Document.insertArrayElement(
    arrayPath: Json5Path,
    index: Int,
    value: JsonElement,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    val target = requireResolved(arrayPath).value as? Json5Array
        ?: throw IllegalArgumentException("path does not select an array")
    return insertArrayElement(target, index, value, config)
}

private fun Json5Document.insertArrayElement(
    target: Json5Array,
    index: Int,
    value: JsonElement,
    config: Json5EditConfig,
): Json5EditResult {
    // The index may equal the size, which appends: for three elements, 0 to 3 are accepted.
    require(index in 0..target.elements.size) { "array insertion index is out of bounds" }
    val rendered = Json5.encodeToString(value, config.encoderConfig)
    if (index == target.elements.size) {
        return appendToContainer(target, target.elements.isEmpty(), rendered, config)
    }

    // The text goes before the next element's leading comments, so those comments stay with that
    // element.
    val nextStart = leadingStart(target.elements[index])
    // In a multiline array the next element is pushed to a new line with its old indentation:
    // inserting 2 at index 0 of "[\n  1\n]" inserts "2,\n  " and gives "[\n  2,\n  1\n]".
    val suffix = if (isMultiline(target.range)) {
        "," + editLineSeparator(config.formatConfig) + lineIndentAt(nextStart)
    } else {
        ","
    }
    return applyEdit(Json5TextEdit(nextStart, 0, rendered + suffix))
}

public fun Json5Document.appendArrayElement(
    arrayPath: Json5Path,
    value: JsonElement,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    val target = requireResolved(arrayPath).value as? Json5Array
        ?: throw IllegalArgumentException("path does not select an array")
    // Appending always goes through appendToContainer, because the index equals the size.
    return insertArrayElement(target, target.elements.size, value, config)
}

public fun Json5Document.addCommentBefore(
    path: Json5Path,
    content: String,
    kind: Json5CommentKind = Json5CommentKind.Line,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    validateCommentContent(content, kind)
    val target = requireResolved(path).target
    val comment = renderComment(content, kind)
    // The comment takes the target's place, and the target moves to a new line at the indentation
    // of its old line.
    val inserted = comment + editLineSeparator(config.formatConfig) +
        lineIndentAt(target.range.start)
    return applyEdit(Json5TextEdit(target.range.start, 0, inserted))
}

public fun Json5Document.addCommentAfter(
    path: Json5Path,
    content: String,
    kind: Json5CommentKind = Json5CommentKind.Line,
    config: Json5EditConfig = Json5EditConfig(),
): Json5EditResult {
    validateCommentContent(content, kind)
    val resolved = requireResolved(path)
    val parentRange = when (resolved) {
        is Json5ResolvedRoot -> null
        is Json5ResolvedProperty -> resolved.parent.range
        is Json5ResolvedElement -> resolved.parent.range
    }
    val target = resolved.target
    // Only a comma after the target and before the parent's closing bracket counts, so the comment
    // follows the separator rather than sitting between the item and its comma.
    val comma = tokens.firstOrNull { token ->
        token.kind == Json5TokenKind.Comma &&
            token.range.start >= target.range.end &&
            (parentRange == null || token.range.end < parentRange.end)
    }
    val insertAt = comma?.range?.end ?: target.range.end
    var inserted = " " + renderComment(content, kind)
    // A line comment must be followed by a line break unless one already comes before the next
    // syntax token or comment; a comment on the same line would become part of the new one.
    val nextOffset = tokens.firstOrNull {
        it.range.start >= insertAt && it.kind != Json5TokenKind.Whitespace && it.kind != Json5TokenKind.LineBreak
    }?.range?.start ?: source.length
    if (kind == Json5CommentKind.Line && !containsLineBreak(insertAt, nextOffset)) {
        // The line break is indented like the line of the next syntax token when there is a comma;
        // otherwise like the parent's closing-bracket line, or the end of the source for the root.
        val linePosition = comma?.let { followingSyntaxOffset(insertAt) } ?: (parentRange?.end?.minus(1) ?: source.length)
        inserted += editLineSeparator(config.formatConfig) + lineIndentAt(linePosition)
    }
    return applyEdit(Json5TextEdit(insertAt, 0, inserted))
}

public fun Json5Document.removeComment(comment: Json5Comment): Json5EditResult {
    requireValid()
    // Comments are matched by range alone, so any comment object with the same offsets is
    // accepted.
    require(comments.any { it.range == comment.range }) { "comment does not belong to this document" }
    var start = comment.range.start
    // Spaces and tabs before the comment are deleted along with it, but the line break after it is
    // kept: "1, // c\n" becomes "1,\n".
    while (start > 0 && (source[start - 1] == ' ' || source[start - 1] == '\t')) start--
    return applyEdit(Json5TextEdit(start, comment.range.end - start, ""))
}

/**
 * Throws IllegalArgumentException when the path does not resolve in this document.
 */
private fun Json5Document.requireResolved(path: Json5Path): Json5ResolvedPath =
    requireValid().resolve(path) ?: throw IllegalArgumentException("path does not exist: $path")

private fun Json5Document.applyEdit(edit: Json5TextEdit): Json5EditResult =
    applyEdits(listOf(edit))

private fun Json5Document.applyEdits(edits: List<Json5TextEdit>): Json5EditResult {
    val text = applyJson5Edits(source, edits)
    // The result carries the new text, the edits that made it and a document parsed from that
    // text, whose offsets match the new text.
    return Json5EditResult(text, edits, Json5.parseToDocument(text))
}

private fun Json5Document.appendToContainer(
    container: Json5Value,
    empty: Boolean,
    rendered: String,
    config: Json5EditConfig,
): Json5EditResult {
    // Offset of the closing bracket, since the range end lies just past it.
    val closeStart = container.range.end - 1
    // Dangling comments in the container come after the new entry, so the boundary moves before
    // the first of them.
    val danglingStart = commentsOf(container, Json5CommentPlacement.Dangling)
        .minOfOrNull { it.range.start }
    val boundary = danglingStart ?: closeStart
    var insertAt = boundary
    // Step back over whitespace so the new entry follows the last child directly
    while (insertAt > container.range.start + 1 && source[insertAt - 1] in Json5Scanner.WHITESPACE_CHARS) {
        insertAt--
    }
    // Dangling comments force the multiline layout so that the entry does not share a line with
    // them.
    val multiline = isMultiline(container.range) || danglingStart != null
    // When the last non-trivia token before the boundary is a comma, the new entry reuses it and
    // gets its own trailing comma, keeping the trailing-comma style.
    val lastToken = lastStructuralTokenBefore(boundary)
    val hasTrailingComma = lastToken?.kind == Json5TokenKind.Comma
    val lastChild = when (container) {
        is Json5Object -> container.properties.lastOrNull()
        is Json5Array -> container.elements.lastOrNull()
        else -> null
    }
    // A trailing line comment on the last child means the comma has to go right after the child, before the comment
    val insertedComma = if (!empty && !hasTrailingComma &&
        lastChild?.let { commentsOf(it, Json5CommentPlacement.Trailing).any { comment -> comment.kind == Json5CommentKind.Line } } == true
    ) {
        // Both edits use offsets in the original source, and the comma edit comes first because
        // its offset is lower.
        lastChild.range.end
    } else {
        null
    }

    val newline = editLineSeparator(config.formatConfig)
    val closeIndent = lineIndentAt(closeStart)
    // The child's indentation is the closing bracket line's indentation plus one configured indent
    // step.
    val childIndent = closeIndent + config.formatConfig.indent
    val inserted = when {
        empty && multiline -> newline + childIndent + rendered
        empty -> rendered
        multiline && hasTrailingComma -> newline + childIndent + rendered + ","
        multiline && insertedComma != null -> newline + childIndent + rendered
        multiline -> "," + newline + childIndent + rendered
        // In a one-line container "[1, 2,]" the result is "[1, 2,3,]", and in "[1, 2]" it is "[1,
        // 2,3]".
        hasTrailingComma -> rendered + ","
        else -> "," + rendered
    }
    val edit = Json5TextEdit(insertAt, 0, inserted)
    return if (insertedComma != null) {
        applyEdits(listOf(Json5TextEdit(insertedComma, 0, ","), edit))
    } else {
        applyEdit(edit)
    }
}

/**
 * Computes the spans deleted for one property or element, including its leading and trailing
 * comments, so no separator is left doubled or dangling.
 */
private fun Json5Document.removalRange(
    target: Json5AstNode,
    siblings: List<Json5AstNode>,
    index: Int,
): List<Json5SourceRange> {
    // The span starts at the first leading comment, if any.
    val start = leadingStart(target)
    // A comma right after the item is its own and goes with it, as in "[1,]".
    val ownComma = tokens.firstOrNull { it.range.start >= target.range.end && !it.kind.isTrivia() }
        ?.takeIf { it.kind == Json5TokenKind.Comma }
    // The end reaches past trailing comments and the item's own comma, whichever ends later.
    val end = maxOf(trailingEnd(target), ownComma?.range?.end ?: 0)
    // A sole child has no separator between it and a sibling, so only its own span goes.
    if (siblings.size == 1) return listOf(Json5SourceRange(start, end))
    // For an item that is not last, the cut runs to the next sibling's leading start and takes the
    // separator too: removing 1 from "[1, 2, 3]" deletes "1, ".
    return if (index < siblings.lastIndex) {
        val next = siblings[index + 1]
        listOf(Json5SourceRange(start, leadingStart(next)))
    } else {
        // The cut starts after the previous sibling's comma and trailing comments, which stay.
        // A last item with no comma of its own takes the comma before it too; otherwise the
        // previous sibling would keep a trailing comma it did not have.
        val previous = siblings[index - 1]
        val comma = tokens.lastOrNull { token ->
            token.kind == Json5TokenKind.Comma &&
                token.range.start >= previous.range.end &&
                token.range.end <= start
        } ?: error("missing comma before removable item")
        val cut = Json5SourceRange(maxOf(comma.range.end, trailingEnd(previous)), end)
        // For "[1, 2]", removing 2 deletes the comma at offset 2 and the span " 2", which gives
        // "[1]"; for "[1, 2,]" only " 2," goes, which gives "[1,]".
        if (ownComma == null) listOf(comma.range, cut) else listOf(cut)
    }
}

private fun Json5Document.leadingStart(node: Json5AstNode): Int =
    commentsOf(node, Json5CommentPlacement.Leading).minOfOrNull { it.range.start } ?: node.range.start

private fun Json5Document.trailingEnd(node: Json5AstNode): Int {
    // When a node has no trailing comments, its own end is used.
    val commentEnd = commentsOf(node, Json5CommentPlacement.Trailing).maxOfOrNull { it.range.end }
    return if (commentEnd == null) node.range.end else maxOf(commentEnd, node.range.end)
}

/**
 * Tokens whose kind reports trivia are skipped, so whitespace between the last child and the
 * boundary is not seen.
 */
private fun Json5Document.lastStructuralTokenBefore(offset: Int): Json5Token? =
    tokens.lastOrNull { it.range.end <= offset && !it.kind.isTrivia() }

private fun Json5Document.isMultiline(range: Json5SourceRange): Boolean =
    containsLineBreak(range.start, range.end)

private fun Json5Document.containsLineBreak(start: Int, end: Int): Boolean =
    (start until end).any { source[it] in newLineChars }

private fun Json5Document.followingSyntaxOffset(offset: Int): Int =
    tokens.firstOrNull { it.range.start >= offset && !it.kind.isTrivia() }?.range?.start ?: source.length

/**
 * Returns the run of spaces and tabs at the start of the offset's line, cut off at the offset
 * itself; for "  [1" at "1" it is "  ".
 */
private fun Json5Document.lineIndentAt(offset: Int): String {
    var start = offset
    while (start > 0 && source[start - 1] !in newLineChars) start--
    var end = start
    while (end < source.length && end < offset && (source[end] == ' ' || source[end] == '\t')) end++
    return source.substring(start, end)
}

private fun Json5Document.editLineSeparator(config: Json5FormatConfig): String = when (config.lineSeparator) {
    // Preserve detects the separator from the current source, so new lines match the existing
    // ones.
    Json5LineSeparator.Preserve -> detectLineSeparator(source)
    Json5LineSeparator.Lf -> "\n"
    Json5LineSeparator.CrLf -> "\r\n"
}

private fun validateCommentContent(content: String, kind: Json5CommentKind) {
    when (kind) {
        Json5CommentKind.Line -> require(content.none { it in newLineChars }) {
            "line comment content must not contain a line break"
        }
        Json5CommentKind.Block -> require("*/" !in content) {
            "block comment content must not contain '*/'"
        }
    }
}

private fun renderComment(content: String, kind: Json5CommentKind): String = when (kind) {
    Json5CommentKind.Line -> "// $content"
    Json5CommentKind.Block -> "/* $content */"
}
