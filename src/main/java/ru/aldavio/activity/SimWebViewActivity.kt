package ru.aldavio.activity

/**
 * Request codes must stay distinct so results can be told apart.
 */
const val permissionWriteRequestCode = 1

const val permissionCallsRequestCode = 2

const val filePickerRequestCode = 3
