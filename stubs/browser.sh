#!/bin/sh
# A stand-in web browser for the tests, not a browser: set as $BROWSER, it gets the URL that the
# driver opens and follows the redirects of the stand-in sign-in pages to the driver's local port.
exec curl -s -L -o /dev/null "$1"
