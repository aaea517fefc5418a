this is not XQuery and is never compiled
